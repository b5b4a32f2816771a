/*
 * Holds one brand's content catalogue as read-only values: for stamps, frames, backgrounds,
 * labels, templates and V2 templates it pairs an int array with a URL string, while V3 templates
 * have an array but no URL field. Getters return the stored array itself, so a caller that writes
 * into it changes this object's contents.
 */
package jp.co.solnevan.mtl.camerancollage.state;

import java.io.Serializable;

/**
 * Being Serializable lets an instance be passed as a whole, such as in a Bundle or Intent extra,
 * and every field, the arrays included, is written along with it.
 */
public class BrandAssets implements Serializable {
	private String keyStr;
	private String name;
	private String url;
	private int[] stampList;
	private String stampUrl;
	private int[] frameList;
	private String frameUrl;
	private int[] bgList;
	private String bgUrl;
	private int[] labelList;
	private String labelUrl;
	private int[] templateList;
	private String templateUrl;
	private int[] templateV2List;
	private String templateV2Url;
	private int[] templateV3List;

	public String getKeyStr() {
		return keyStr;
	}
	public String getName() {
		return name;
	}
	public String getUrl() {
		return url;
	}
	public int[] getStampList() {
		return stampList;
	}
	public String getStampUrl() {
		return stampUrl;
	}
	public int[] getFrameList() {
		return frameList;
	}
	public String getFrameUrl() {
		return frameUrl;
	}
	public int[] getBgList() {
		return bgList;
	}
	public String getBgUrl() {
		return bgUrl;
	}
	public int[] getLabelList() {
		return labelList;
	}
	public String getLabelUrl() {
		return labelUrl;
	}
	public int[] getTemplateList() {
		return templateList;
	}
	public String getTemplateUrl() {
		return templateUrl;
	}
	public int[] getTemplateV2List() {
		return templateV2List;
	}
	public String getTemplateV2Url() {
		return templateV2Url;
	}
	public int[] getTemplateV3List() {
		return templateV3List;
	}
}
