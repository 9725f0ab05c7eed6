package org.sysavex.partnership.data;

/**
 * The <code>GroupContainer</code> class represents a group : its title and the
 * identifier of the root item of its item tree
 */
public class GroupContainer extends PersistentObject {

	/**
	 * Group title
	 */
	private String title = "";

	/**
	 * Identifier of the group root item
	 */
	private String rootItemId = "";

	/**
	 * Constructor that initializes a default (empty) group
	 */
	public GroupContainer() {
		super();
	}

	/**
	 * Constructor that initializes a group for a root item, or null ; the
	 * group holds no root item until it is stored with updateGroup(group, rootItem)
	 * @param rootItem the root item, or null
	 */
	public GroupContainer(GroupItem rootItem) {
		super();
	}

	/**
	 * @return Returns the group title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title Sets the group title
	 */
	public void setTitle(String title) {
		if (title == null) return;
		this.title = title;
	}

	/**
	 * @return Returns the identifier of the group root item
	 */
	public String getRootItemId() {
		return rootItemId;
	}

	/**
	 * @param rootItemId Sets the identifier of the group root item
	 */
	public void setRootItem(String rootItemId) {
		if (rootItemId == null) return;
		this.rootItemId = rootItemId;
	}

 	/**
 	 * Output object properties to a string buffer
 	 * @param buffer String buffer to output object info to
 	 * @param tab Formatting string containing the number of tabs at the beginning of each line
 	 */
 	public void append (StringBuffer buffer, String tab) {
		buffer.append(tab+"- GROUP title="+this.title+" rootitemid="+this.rootItemId+"\n");
		super.append(buffer, tab+"    ");
	}

	public boolean equals (Object obj) {

		if (!super.equals(obj)) { return false; }

		GroupContainer other = (GroupContainer)obj;
		return title.equals(other.title) && rootItemId.equals(other.rootItemId);
	}

 	/**
 	 * Assigns all properties from the input object (<code>source</code>) to this object 
 	 * @param source The object from which properties are copied to this object
 	 */	
 	public void clone (GroupContainer source) {

 		super.clone(source);

		this.title = source.title;
		this.rootItemId = source.rootItemId;
	}
}
