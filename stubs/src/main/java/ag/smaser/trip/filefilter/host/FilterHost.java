package ag.smaser.trip.filefilter.host;

import ag.smaser.trip.filefilter.AdapterOutputType;
import ag.smaser.trip.filefilter.Conversion;
import ag.smaser.trip.filefilter.ConvertAbility;
import ag.smaser.trip.filefilter.FileConversion;
import ag.smaser.trip.filefilter.FileFilterException;
import ag.smaser.trip.filefilter.FilterAdapter;
import ag.smaser.trip.filefilter.NativeConversion;

import java.io.File;

/**
 * Stand-in for the TRIP file filter host, which is not to be had: it does the
 * host's part for one file and no more. Arguments: the adapter's class name,
 * the output type and the file, or - to read standard input.
 *
 */
public class FilterHost {

    public static void main(String[] args) throws ReflectiveOperationException {
        System.exit(run(args));
    }

    /**
     * Runs one conversion through the given adapter.
     * @param args adapter class name, output type, file
     * @return exit code, 0 on success
     * @throws ReflectiveOperationException if the adapter can not be created
     */
    public static int run(String[] args) throws ReflectiveOperationException {
        if (args.length != 3) {
            System.err.println("USAGE: FilterHost adapterClass outputType file|-");
            return 2;
        }
        FilterAdapter adapter = (FilterAdapter) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        AdapterOutputType type = AdapterOutputType.valueOf(args[1]);
        try {
            adapter.initializeAdapter(0);
            ConvertAbility ability = adapter.checkConversion(type, new File(args[2]).getName());
            System.out.println(ability);
            if (ConvertAbility.No != ability) {
                // standard input is file descriptor 0, which the native conversion reads
                Conversion conversion = args[2].equals("-") ? new NativeConversion(type, args[2], 0)
                        : new FileConversion(type, args[2], 0);
                try {
                    adapter.openConversion(conversion);
                    adapter.convert(conversion, args[2]);
                }
                finally {
                    adapter.closeConversion(conversion);
                    conversion.close();
                }
            }
            adapter.uninitializeAdapter();
            return 0;
        }
        catch (FileFilterException e) {
            System.err.println(e.getMessage());
            return 1;
        }
    }
}
