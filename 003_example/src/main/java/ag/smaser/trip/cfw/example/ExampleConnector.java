package ag.smaser.trip.cfw.example;

import ag.smaser.trip.cfw.ChangeType;
import ag.smaser.trip.cfw.ConnectorException;
import ag.smaser.trip.cfw.ConnectorReturnCode;
import ag.smaser.trip.cfw.ImportConnector;
import ag.smaser.trip.cfw.ImportItem;
import ag.smaser.trip.cfw.ImportValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.CRC32;

public class ExampleConnector extends ImportConnector
{
	private File[] m_files = null;
	private int m_next = 0;

	public ExampleConnector()
	{
		super();
	}

	/**
	 * Connects to the folder named by the connector property "directory".
	 *
	 * @param interactive Not used.
	 * @return The folder, which is the connection.
	 * @throws ConnectorException If the property is not set or names no folder.
	 */
	public Object connect(boolean interactive) throws ConnectorException
	{
		String name = getConnectorProperty("directory");
		if (null == name)
			throwError(ConnectorReturnCode.InvalidArgument, "Connector property \"directory\" is not set.");
		File dir = new File(name);
		if (!dir.isDirectory())
			throwError(ConnectorReturnCode.InvalidArgument, "Not a folder: " + name);
		return dir;
	}

	public void disconnect(Object connection)
	{
		m_files = null;
	}

	/**
	 * Starts the walk over the files of the folder.
	 *
	 * @param connection The folder.
	 * @return The first file's item, or null if there is none.
	 */
	public ImportItem firstItem(Object connection)
	{
		m_files = ((File) connection).listFiles(File::isFile);
		m_next = 0;
		return nextItem(connection);
	}

	/**
	 * @param connection The folder.
	 * @return The next file's item, with its name as id and its last change as timestamp, or null at the end.
	 */
	public ImportItem nextItem(Object connection)
	{
		if (null == m_files || m_next >= m_files.length)
			return null;
		File file = m_files[m_next++];
		ImportItem item = new ImportItem(file.getName());
		item.setTimestamp(new Date(file.lastModified()));
		return item;
	}

	public ChangeType checkItem(Object connection, ImportItem item)
	{
		if (new File((File) connection, item.getId()).isFile())
			return ChangeType.Updated;
		return ChangeType.Deleted;
	}

	/**
	 * Adds the file's bytes to the item as a value and sets its checksum from them.
	 *
	 * @return The last error code.
	 */
	public int loadItem(Object connection, ImportItem item)
	{
		setError(ConnectorReturnCode.Success, "");
		try
		{
			byte[] data = Files.readAllBytes(new File((File) connection, item.getId()).toPath());
			ImportValue value = new ImportValue("content");
			value.setData(data);
			item.addValue(value);
			CRC32 crc = new CRC32();
			crc.update(data);
			item.setChecksum(Long.toHexString(crc.getValue()));
		}
		catch (IOException ex)
		{
			setError(ConnectorReturnCode.Unknown, "Unable to read " + item.getId() + ": " + ex);
		}
		return getLastConnectorErrorCode();
	}

	/**
	 * Imports the files of the folder given as the argument, printing each item's
	 * id, change type and checksum.
	 */
	public static void main(String[] args)
	{
		ExampleConnector connector = new ExampleConnector();
		if (args.length > 0)
			connector.setConnectorProperty("directory", args[0]);
		try
		{
			connector.initializeConnector();
			Object connection = connector.connect(false);
			for (ImportItem item = connector.firstItem(connection); null != item; item = connector.nextItem(connection))
			{
				ChangeType change = connector.checkItem(connection, item);
				if (ChangeType.Updated == change && 0 != connector.loadItem(connection, item))
					System.err.println(connector.getLastConnectorError());
				System.out.println(item.getId() + " " + change + " " + item.getChecksum());
			}
			connector.disconnect(connection);
			connector.uninitializeConnector();
		}
		catch (ConnectorException ex)
		{
			System.err.println(ex.getMessage());
			System.exit(1);
		}
	}
}
