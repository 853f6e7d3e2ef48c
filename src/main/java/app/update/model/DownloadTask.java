/*
 * Serializable record of one file download: progress, total and downloaded sizes, file name, path
 * and URI, and retry count. All fields are public; three also have setters.
 */
package app.update.model;

import java.io.Serializable;

public class DownloadTask implements Serializable
{

    public int progress;

    public long totalSize;

    public long downloadedSize;

    public String fileName;

    public String filePath;

    public String fileUri;

    public int retryCount;

    public DownloadTask()
    {
    }

    public void setDownloadedSize(long downloadedSize)
    {
        this.downloadedSize = downloadedSize;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public DownloadTask(int i)
    {
    }
}
