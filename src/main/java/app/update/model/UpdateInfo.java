/*
 * Serializable description of an available update: status, title, changelog, description, version
 * name and code, download URL and path, sizes, and startTime, endTime and timestamp values. Every
 * field is public; accessors cover only some of them.
 */
package app.update.model;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

    /**
     * status, fileSize and versionCode have no getter or setter here, and downloadUrl and
     * versionName have only setters, so those are read or written through the fields.
     */
    public int status;
    public String title;
    public String changelog;
    public String downloadUrl;
    public String downloadPath;
    public long fileSize;
    public long fileLength;
    public long startTime;
    public long endTime;
    public long timestamp;
    public String versionName;
    public int versionCode;
    public String description;

    /**
     * Leaves every number at zero and every string null.
     */
    public UpdateInfo() {
    }

    public String getTitle() {
        return title;
    }

    public long getFileLength() {
        return fileLength;
    }

    public String getChangelog() {
        return changelog;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getDescription() {
        return description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Writes fileLength, not the fileSize field, whatever the parameter is called.
     */
    public void setFileLength(long fileSize) {
        this.fileLength = fileSize;
    }

    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UpdateInfo(int i) {
    }

}
