package jp.co.solnevan.mtl.camerancollage.state;

/**
 * One row of the fonts table. downloaded is stored as 1/0, and any other stored value reads back
 * as false. Fields stay null or zero until set.
 */
public class FontRecord {
	private long id;
	private String keyStr;
	private int sortKey;
	private String url;
	private String name;
	private String type;
	private String timestamp;
	private boolean downloaded;
	/**
	 * Read and written as a long to match the INTEGER column, so counts never narrow to int.
	 */
	private long useCount;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param sortKey the sortKey to set
	 */
	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @param keyStr the keyStr to set
	 */
	public void setKeyStr(String keyStr) {
		this.keyStr = keyStr;
	}

	/**
	 * @param downloaded the downloaded to set
	 */
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	/**
	 * @return the keyStr
	 */
	public String getKeyStr() {
		return keyStr;
	}

	/**
	 * @param useCount the useCount to set
	 */
	public void setUseCount(long useCount) {
		this.useCount = useCount;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the sortKey
	 */
	public int getSortKey() {
		return sortKey;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the timestamp
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the downloaded
	 */
	public boolean isDownloaded() {
		return downloaded;
	}

	/**
	 * @return the useCount
	 */
	public long getUseCount() {
		return useCount;
	}
}
