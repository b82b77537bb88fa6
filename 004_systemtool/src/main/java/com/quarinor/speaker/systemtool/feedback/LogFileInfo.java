/*
 * Holds one server record of an uploaded log file, filled by LogFileBiz.queryLogFileInfo from each
 * element of the response's result array and read through plain getters.
 */
package com.quarinor.speaker.systemtool.feedback;

import java.util.Date;

public class LogFileInfo {
    private String mac; //所属设备ID
    /**
     * Numbers the files of a single MAC in order; 0 when the server omits it.
     */
    private int orderNumber; //顺序号
    private String fileUrl; //HTTP下载链接
    private String fileName; //文件名
    private String fileMd5; //文件MD5校验值
    /**
     * Size as sent by the server, 0 when absent.
     */
    private long fileSize; //文件大小
    /**
     * Built from seconds multiplied by 1000, so a missing server value becomes a Date of 0 ms.
     */
    private Date createTime; //创建时间
    /**
     * Converted the same way as createTime.
     */
    private Date updateTime; //更新时间

    public Date getCreateTime() {
        return createTime;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getMac() {
        return mac;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // Lists every field, the two Dates in Date's default text form, which is useful when
        // logging a query result.
        return "LogFileInfo [mac=" + mac + ", orderNumber=" + orderNumber + ", fileUrl=" + fileUrl + ", fileName="
                + fileName + ", fileMd5=" + fileMd5 + ", fileSize=" + fileSize + ", createTime=" + createTime
                + ", updateTime=" + updateTime + "]";
    }
}
