package ag.smaser.trip.cfw;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportItem {
	private String id = "";
	private String oldid = ""; // if rename
	private ChangeType change = ChangeType.Updated;
	private Date timestamp = null;
	private Date expires = null;
	private String checksum = "";
	private HashMap<String, String> properties = new HashMap<String, String>();
	private List<ImportValue> values = new ArrayList<ImportValue>();
	private List<ItemLink> links = new ArrayList<ItemLink>();

	public ImportItem(String id) {
		this.id = id;
	}

	/**
	 * Convenience constructor.
	 * 
	 * @param id
	 *            Required.
	 * @param change
	 *            Required.
	 * @param oldId
	 *            Required for renames. Optional for others.
	 * @throws ConnectorException
	 *            if a rename has no old ID.
	 */
	public ImportItem(String id, ChangeType change, String oldId)
			throws ConnectorException {
		if (change == ChangeType.Renamed && (oldId == null || oldId.length() == 0)) {
			throw new ConnectorException(ConnectorReturnCode.InvalidArgument,
					"Old item ID is required for renames.");
		}
		this.id = id;
		this.change = change;
		this.oldid = ((oldId == null) ? "" : oldId);
	}

	public String getId() {
		return id;
	}

	public String getOldId() {
		return oldid;
	}

	public ChangeType getChangeType() {
		return change;
	}

	public int getChangeCode() {
		return change.getCode();
	}

	/**
	 * Set the timestamp of the item.
	 * 
	 * @param timestamp
	 *            An arbitrary point in time. Optional.
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Date getTimestamp() {
		return this.timestamp;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getChecksum() {
		return this.checksum;
	}

	public void addValue(ImportValue value) {
		this.values.add(value);
	}

	public void addLink(ItemLink link) {
		this.links.add(link);
	}

	public Map<String, String> getProperties() {
		return this.properties;
	}

	public void setProperty(String name, String value) {
		this.properties.put(name, value);
	}

}
