/*
 * IOException that records which operation failed and on which file, so a caller who catches one
 * checked type can still react to each operation. FileUtils and JarUtils catch errors and rethrow
 * them as this type, keeping the original exception as the cause.
 */
package com.talvazo.patch.util;

import java.io.File;
import java.io.IOException;

/**
 * 表示在对文件进行操作的过程中发生了异常，通过查看OperationType和getFile()的返回值，便可以知道在对哪个文件进行了复制操作
 * 时发生了什么样意外的错误.
 * 
 */
public class FileOperationException extends IOException {

    /**
     * 标志符类型
     */
    public enum OperationType {
        DELETE_FILE("delete file"), 
        DELETE_DIR("delete directory"),
        COPY_FILE("copy file"), 
        WRITE_FILE("write file"),
        READ("read file"), 
        CREATE_FILE("create file"), 
        CREATE_DIR("create directory"),
        LIST_DIR("list files"), 
        UNZIP("inflate file"), 
        ZIP("deflate file"),
        ADD_FILE_TO_JAR("add file to jar"),
        DELETE_FILE_FROM_JAR("delete file from jar");
        private String description;

        OperationType(String description) {
            this.description = description;
        }
    }

    /**
     * Both fields can be changed through setters, so a handler can retag an exception before
     * rethrowing it; either field may be null.
     */
    private OperationType operationType;
    private File file;

    public FileOperationException(String message,OperationType operationType, File file){
        super(message);
        this.operationType = operationType;
        this.file = file;
    }

    public FileOperationException(OperationType operationType, File file) {
        // The message is built only from the operation type and the file path, with no further
        // detail.
        super(String.format("Failed to %s %s", operationType, file));
        this.operationType = operationType;
        this.file = file;
    }

    public FileOperationException(OperationType operationType, File dir,
            Exception e) {
        // Chains to the two-argument constructor, whose super(message) leaves the cause unset, so
        // initCause can attach e here; the parameter called dir may be any file.
        this(operationType, dir);
        initCause(e);
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
