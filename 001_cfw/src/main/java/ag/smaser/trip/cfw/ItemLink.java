/*
 * An item id paired with an ignored flag, both fixed at construction; the one-argument constructor
 * sets ignored to false.
 */
package ag.smaser.trip.cfw;

public class ItemLink {
    private String id;
    private boolean ignored;

    public ItemLink(String id) {
        this.id = id;
        this.ignored = false;
    }
 
    public ItemLink(String id, boolean ignored) {
        this.id = id;
        this.ignored = ignored;
    }

    public String getId() {
        return this.id;
    }

    public boolean isIgnored() {
    	return this.ignored;
    }
}
