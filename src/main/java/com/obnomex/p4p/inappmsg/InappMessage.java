/*
 * Holds one in-app message: its id, text, format, type and confirmed/sync flags, plus the JSON
 * object the text was parsed from when the text was JSON. It is saved to a DataOutput stream and
 * sent through a Parcel with the same field order. Both read paths parse the stored text again, so
 * a JSON message keeps its extra parameters across a round trip. Optional values such as resend
 * settings and coupon codes are read from that JSON with defaults. For HTML messages the content
 * file lives in a per-id folder under the service's download directory, and asking for its URL
 * starts a download when the file is missing.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Single in app message
 *
 */
public class InappMessage implements Parcelable {



	private int mId;
	private String mMessgeText;
	private String mFormat;
	private String mType;
	/**
	 * Both flags start false for new messages and are changed only through the package-private
	 * setters.
	 */
	private boolean mConfirmed, mSync;

	//JSonOjects orig data
	private JSONObject mJson;



	public static final String TYPE_PLAIN_TEXT = "PLAIN";
	public static final String TYPE_COUPON = "COUPON";
	public static final String TYPE_HTML = "HTML";



	//**** internal params ****//
	private File mDownloadedMsgFile;

	public static final String DOWNLOADED_HTML_FILENAME = "index.html";




	InappMessage(int id, String messgeText, String format, String type, JSONObject json) {
		super();
		this.mId = id;
		this.mMessgeText = messgeText;
		this.mFormat = format;
		this.mType = type;
		this.mConfirmed = false;
		this.mSync = false;
		this.mJson = json;
	}


	//stream from file
	InappMessage(DataInput stream) throws IOException {
		this.mId = stream.readInt();
		this.mMessgeText = stream.readUTF();
		// If the stored text parses as JSON, the object is kept and the visible text becomes its
		// "msg" value; plain text leaves mJson null. If the text parses but has no "msg", mJson is
		// kept while the text stays the whole JSON string.
		try {
			this.mJson = new JSONObject(this.mMessgeText);
			this.mMessgeText = this.mJson.getString("msg");
		} catch (Throwable _e) {}
		this.mFormat = stream.readUTF();
		this.mType =  stream.readUTF();
		this.mConfirmed =  stream.readBoolean();
		this.mSync = stream.readBoolean();
	}

	//in parcel
	InappMessage(Parcel in) {
		this.mId = in.readInt();
		this.mMessgeText = in.readString();
		try {
			this.mJson = new JSONObject(this.mMessgeText);
			this.mMessgeText = this.mJson.getString("msg");
		} catch (Throwable _e) {}
		this.mFormat = in.readString();
		this.mType = in.readString();
		this.mConfirmed = in.readByte()==1;
		this.mSync = in.readByte()==1;
	}

	
	void writeToStream(DataOutput stream) throws IOException 	{
		stream.writeInt(this.mId);
		// Writes the full JSON rather than the extracted text so the stream constructor can
		// recover both; the field order here must match that constructor exactly.
		stream.writeUTF((this.mJson!=null?this.mJson.toString():this.mMessgeText));
		stream.writeUTF(this.mFormat);
		stream.writeUTF(this.mType);
		stream.writeBoolean(this.mConfirmed);
		stream.writeBoolean(this.mSync);
	
	}
	
	
	
	@Override
	public String toString() {
		return "InappMessage [mId=" + this.mId 
				+ ", mMessgeText=" + this.mMessgeText
				+ ", mFormat=" + this.mFormat
				+ ", mType=" + this.mType 
				+ ", mConfirmed=" + this.mConfirmed
				+ ", mSync=" + this.mSync 
				+ "]";
	}
	
	
	
	void setConfirmed(boolean confirmed) {
		this.mConfirmed = confirmed;
	}
	
	void setSync(boolean sync) {
		this.mSync = sync;
	}
	
	

	//get / set params
	public Integer getId() {
		return mId;
	}

	public String getMessgeText() {
		return mMessgeText;
	}

	public String getFormat() {
		return mFormat;
	}

	public String getType() {
		return mType;
	}

	public boolean isConfirmed() {
		return this.mConfirmed;
	}
	
	public boolean isSync() {
		return this.mSync;
	}
	
	void setType(String type) {
		this.mType = type;
	}
	
	
	//********additional params****
	//***** read from JSon ****//
	public int getResendAfterHours() {
		if (this.mJson==null) return -1;
		// -1 means no resend delay was given, either because the key is absent or because there is
		// no JSON.
		return this.mJson.optInt("resendAfterHours", -1);
	}

	public boolean resend() {
		if (this.mJson==null) return false;
		return this.mJson.optBoolean("resend", false);
	}

	public void setResend(boolean resend) {
		// With no JSON object the put fails and the change is silently dropped, so resend() keeps
		// returning false.
		try {
			this.mJson.put("resend", resend);
		} catch (Throwable _r) {}
	}



	public String getStrParam(String param, String defVal) {
		if (this.mJson==null) return defVal;
		return this.mJson.optString(param, defVal);
	}

	//***** internal params ****//
	public File getDownloadedHtmlMsgDir() {
		return new File(InappMsgService.get().getDownloadedMsgContentDir().getAbsolutePath() + "/" + this.mId + "/");
	}

	public String getDownloadedHtmlMsgFileUrl() {
		if (this.mDownloadedMsgFile == null) {

			this.mDownloadedMsgFile = new File(InappMsgService.get().getDownloadedMsgContentDir().getAbsolutePath() + "/" + this.mId + "/" + DOWNLOADED_HTML_FILENAME);
		}

		// Returns null while the file is missing; for HTML messages each such call starts a new
		// download, so callers can ask again until a URL appears.
		if (this.mDownloadedMsgFile.exists()) return "file://" + this.mDownloadedMsgFile.getAbsolutePath();
		else {
			//if the file does not exists start to dowlload if it is a html type file
			if (this.getType().equals(TYPE_HTML)) new HtmlMsgDownloader(InappMessage.this).startDownload(true);
			return null;
		}
	}






	//** --- identifcations
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id contributes, matching equals: id 5 gives 31 + 5 = 36.
		result = prime * result + this.mId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a plain message with the
		// same id.
		if (this.getClass() != obj.getClass())
			return false;
		InappMessage other = (InappMessage) obj;
		if (this.mId != other.mId)
			return false;
		
		return true;
	}




	public static final Parcelable.Creator<InappMessage> CREATOR = new Creator<InappMessage>()
			{
				public InappMessage createFromParcel(Parcel in){
					return new InappMessage(in);
				}
				public InappMessage[] newArray(int size){
					return new InappMessage[size];
				}
			};

			@Override
			public int describeContents()
			{
				return 0;
			}

			@Override
			public void writeToParcel(Parcel p, int flags) {
				p.writeInt(this.mId);
				// Same order as the Parcel constructor reads: int, JSON or text, format, type,
				// then the two flags as bytes 1 or 0.
				p.writeString((this.mJson!=null?this.mJson.toString():this.mMessgeText));
				p.writeString(this.mFormat);
				p.writeString(this.mType);
				p.writeByte((byte) (this.mConfirmed?1:0));
				p.writeByte((byte) (this.mSync?1:0));
			}

}
