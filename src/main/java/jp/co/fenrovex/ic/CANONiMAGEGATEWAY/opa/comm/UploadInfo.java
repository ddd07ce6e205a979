package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm;

import java.io.Serializable;

/**
 * Save client information(file path, account information to upload). <br>
 * <br>
 * クライアント情報(ファイルパス、アップロードするアカウント情報)を保持.
 */
public class UploadInfo implements Serializable {

    /**
     * Keep this value fixed while the field set stays compatible; changing it makes previously
     * serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 4586382374851335327L;
    /**
     * album id.
     */
    private String albumid;

    /**
     * item id.
     */
    private long itemId;

    /**
     * file path.
     */
    private String filePath;

    /**
     * resize setting
     */
    private boolean resizeSetting;
    /**
     * All three resize flags stay false until setResize sets them together.
     */
    private boolean hasResizeCW;
    private boolean resizeCW;

    /**
     * upload id.
     */
    private String uploadId;

    /**
     * account_key
     */
    private String server;

    /**
     * delete privacy
     */
    private boolean deletePrivacy;

    /**
     * no thumbnail
     */
    private boolean noThumb;

    /**
     * @param server     account information
     * @param uploadId   upload id
     * @param filePath   file path
     * @param isPhoto    is upload photo
     * @param albumid    album id
     * @param albumTitle album title
     * @param itemId     item id
     */
    public UploadInfo(String server, String uploadId, String filePath, boolean isPhoto,
            String albumid, String albumTitle, String albumComment,
            long itemId, boolean isAlbumThumb) {
        // Values are stored as given, with no null or range checks, so the getters return exactly
        // what was passed.
        this.server = server;
        this.uploadId = uploadId;
        this.filePath = filePath;
        this.isPhoto = isPhoto;
        this.albumid = albumid;
        this.albumTitle = albumTitle;
        this.albumComment = albumComment;
        this.itemId = itemId;
        this.isAlbumThumb = isAlbumThumb;
    }

    /**
     * @param resizeSetting resize setting
     * @param hasResizeCW   filp image
     * @param resizeCW      flip direction
     */
    public void setResize(boolean resizeSetting, boolean hasResizeCW, boolean resizeCW) {
        this.resizeSetting = resizeSetting;
        this.hasResizeCW = hasResizeCW;
        this.resizeCW = resizeCW;
    }

    /**
     * @param deletePrivacy delete privacy
     */
    public void setDeletePrivacy(boolean deletePrivacy) {
        // Stays false when never called, as does noThumb.
        this.deletePrivacy = deletePrivacy;
    }

    /**
     * @param noThumb no thumbnail
     */
    public void setNoThumb(boolean noThumb) {
        this.noThumb = noThumb;
    }

    /**
     * @return account information
     */
    public String getServer() {
        return server;
    }

    /**
     * @return upload id
     */
    public String getUploadId() {
        return uploadId;
    }

    /**
     * @return file path
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return resize setting
     */
    public boolean getResizeSetting() {
        return resizeSetting;
    }

    /**
     * @return filp image
     */
    public boolean hasResizeCW() {
        return hasResizeCW;
    }

    /**
     * @return flip direction
     */
    public boolean getResizeCW() {
        return resizeCW;
    }

    /**
     * @return album id
     */
    public String getAlbumid() {
        return albumid;
    }

    /**
     * @return album title
     */
    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getAlbumComment() {
        return albumComment;
    }

    /**
     * Declared after the getters; Java serialization matches fields by name, so moving them is
     * harmless but renaming breaks compatibility with stored instances.
     */
    private String albumTitle;

    private String albumComment;
    /**
     * is upload photo
     */
    private boolean isPhoto;

    /**
     * is upload album photo
     */
    private boolean isAlbumThumb;

    /**
     * @return is upload photo
     */
    public boolean getIsPhoto() {
        return isPhoto;
    }

    /**
     * @return item id
     */
    public long getItemId() {
        return itemId;
    }

    /**
     * @return delete privacy
     */
    public boolean getDeletePrivacy() {
        return deletePrivacy;
    }

    /**
     * @return is upload album photo
     */
    public boolean getIsAlbumThumb() {
        return isAlbumThumb;
    }

    /**
     * @return no thumbnail
     */
    public boolean getNoThumb() {
        return noThumb;
    }
}
