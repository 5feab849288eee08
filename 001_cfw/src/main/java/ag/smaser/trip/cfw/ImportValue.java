/*
 * Holds one imported value under an id, plus free-form string properties. The setters restrict the
 * data to a String, byte[], Integer, Double or Date, and the isX checks test which of these kinds
 * is stored. Until setData is called the data is null.
 */
package ag.smaser.trip.cfw;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImportValue {
	
	private String id = "";
	private Object data = null;
	private HashMap<String, String> properties =  new HashMap<String, String>();
	
	public ImportValue(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public Object getData() {
		return data;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Primitives are boxed so that isInteger and isDouble can test the stored type with
	 * instanceof.
	 */
	public void setData(int value) {
		this.data = new Integer(value);
	}
	
	public void setData(double value) {
		this.data = new Double(value);
	}
	
	public void setData(Date data) {
		this.data = data;
	}
	
	/**
	 * Also true after setData is given a null String, byte[] or Date.
	 */
	public boolean isNull() {
		return (this.data == null);
	}
	
	public boolean isString() {
		if (this.data != null  && this.data instanceof String) {
			return true;
		}
		return false;
	}
	
	public boolean isBinary() {
		if (this.data != null && this.data instanceof byte[]) { 
			return true;
		}
		return false;
	}
	
	public boolean isInteger() {
		if (this.data != null && this.data instanceof Integer) {
			return true;
		}
		return false;
	}
	
	public boolean isDouble() {
		if (this.data != null && this.data instanceof Double) {
			return true;
		}
		return false;
	}
	
	public boolean isDate() {
		if (this.data != null && this.data instanceof Date) {
			return true;
		}
		return false;
	}
	
    /**
     * Returns the internal map itself, so changes made through it alter this value's properties.
     */
    public Map<String, String> getProperties() {
        return this.properties;
    }

    public void setProperty(String name, String value) {
    	this.properties.put(name, value);
    }
	
	
}
