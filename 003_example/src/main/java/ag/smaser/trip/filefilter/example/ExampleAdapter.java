package ag.smaser.trip.filefilter.example;

import ag.smaser.trip.filefilter.AdapterOutputType;
import ag.smaser.trip.filefilter.Conversion;
import ag.smaser.trip.filefilter.ConvertAbility;
import ag.smaser.trip.filefilter.FileFilterException;
import ag.smaser.trip.filefilter.FilterAdapter;
import ag.smaser.trip.filefilter.FilterReturnCode;

import java.io.DataInputStream;
import java.io.IOException;

public class ExampleAdapter extends FilterAdapter
{
	private DataInputStream m_stream = null;

	public ExampleAdapter()
	{
		super();
	}

	/**
	 * Checks to see if this adapter can handle the conversion.
	 *
	 * @param type Output type (Text, Xml, etc.) requested.
	 * @param filename Name or key of the file to be converted.
	 * @return An enum value indicating how readily the adapter can handle this conversion.
	 */
	public ConvertAbility checkConversion(AdapterOutputType type, String filename)
	{
		int i = filename.lastIndexOf('.');
		// A name with no dot gets Maybe for any output type.
		if (i < 0)
			return ConvertAbility.Maybe;
		String ext = filename.substring(i + 1).toLowerCase();
		// A known extension still gets No unless Text output is requested.
		if (ext.equals("txt") || ext.equals("conf") || ext.equals("ini"))
			if (type == AdapterOutputType.Text)
				return ConvertAbility.Yes;
		return ConvertAbility.No;
	}

	/**
	 * Prepare to convert the specified file.
	 *
	 * @param conv Conversion information providing the input stream.
	 * @throws FileFilterException If the input stream could not be opened.
	 */
	public void openConversion(Conversion conv) throws FileFilterException
	{
		try
		{
			m_stream = new DataInputStream(conv.getInputStream());
		}
		catch (Exception ex)
		{
			throw new FileFilterException(FilterReturnCode.CouldNotOpen, "Unable to create DataInputStream", ex);
		}
	}

	/**
	 * Indicates that the conversion has finished (successfully or not).
	 *
	 * @param conv Provides an opportunity to free resources.
	 */
	public void closeConversion(Conversion conv) throws FileFilterException
	{
		if (null != m_stream)
		{
			try
			{
				m_stream.close();
			}
			catch (Exception ex) {}
			// Cleared even when close fails, so a second close does nothing and a later convert
			// reports it was not opened.
			m_stream = null;
		}
	}

	/**
	 * Convert the file.
	 *
	 * @param conv Provides source file information and abstract methods to process the results.
	 * @param name Source file's name or key.
	 * @throws FileFilterException If the conversion was not opened, the output type is not Text, or reading fails.
	 */
	public void convert(Conversion conv, String name) throws FileFilterException
	{
		// openConversion must have run first.
		if (null == m_stream)
			throw new FileFilterException(FilterReturnCode.InvalidArgument, "Conversion has not been opened.");
		if (conv.getOutputType() == AdapterOutputType.Text)
		{
			// pass the file's bytes on to the conversion in chunks

			try
			{
				byte[] buffer = new byte[1024];
				int count;

				// Read returns -1 at end of stream and never 0 for this non-empty buffer, so the
				// loop ends only at end of input; count limits each chunk to the filled bytes,
				// e.g. 2500 bytes go out as 1024, 1024 and 452.
				while ((count = m_stream.read(buffer)) > 0)
				{
					addConversionResult(conv, buffer, count);
				}
			}
			catch (IOException ex)
			{
				throw new FileFilterException(FilterReturnCode.ConversionError, "Unable to read UTF data from input stream", ex);
			}
		}
		else
			throw new FileFilterException(FilterReturnCode.InvalidOutputType, "Unexpected output format");
	}
}
