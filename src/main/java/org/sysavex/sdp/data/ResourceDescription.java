package org.sysavex.sdp.data;

/**
 * The description of a resource : its unique id, owner, name, type, version
 * and params
 */
public class ResourceDescription {

	private String checksum = "";

	private String owner = "";

	private String resName = "";

	private String resType = "";

	private String uid = "";

	private int version;

	protected ResourceParam[] params = new ResourceParam[0];

	public ResourceDescription() {
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getResName() {
		return resName;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public String getResType() {
		return resType;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}

	public String getUID() {
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public ResourceParam[] getParams() {
		return params;
	}

	public void setParams(ResourceParam[] params) {
		this.params = params;
	}

	/**
	 * @return true if the given description has the same unique id
	 */
	public boolean isSame(ResourceDescription res) {
		return res != null && uid != null && uid.equals(res.getUID());
	}

	/**
	 * @return true if this description has a higher version than the given one
	 */
	public boolean isNewer(ResourceDescription res) {
		return version > res.getVersion();
	}

	/**
	 * @return a deep copy of this description
	 */
	public ResourceDescription copy() {
		ResourceDescription res = new ResourceDescription();
		res.setWith(this);
		return res;
	}

	/**
	 * @return the value of the first param of the given name, null if none
	 */
	public String paramValue(String name) {
		for (int i = 0; i < params.length; i++) {
			if (params[i].getName().equals(name))
				return params[i].getValue();
		}
		return null;
	}

	/**
	 * Adds a param
	 * 
	 * @param p
	 *            the param
	 * @param override
	 *            true to replace a param of the same name
	 * @return false if a param of that name exists and override is false
	 */
	public boolean addParam(ResourceParam p, boolean override) {
		for (int i = 0; i < params.length; i++) {
			if (params[i].getName().equals(p.getName())) {
				if (!override)
					return false;
				params[i] = p;
				return true;
			}
		}
		ResourceParam[] tmp = new ResourceParam[params.length + 1];
		System.arraycopy(params, 0, tmp, 0, params.length);
		tmp[params.length] = p;
		params = tmp;
		return true;
	}

	/**
	 * Copies every field of the given description into this one
	 */
	public void setWith(ResourceDescription res) {
		checksum = res.getChecksum();
		owner = res.getOwner();
		resName = res.getResName();
		resType = res.getResType();
		uid = res.getUID();
		version = res.getVersion();
		ResourceParam[] src = res.getParams();
		params = new ResourceParam[src.length];
		for (int i = 0; i < src.length; i++)
			params[i] = new ResourceParam(src[i].getName(), src[i].getValue());
	}
}
