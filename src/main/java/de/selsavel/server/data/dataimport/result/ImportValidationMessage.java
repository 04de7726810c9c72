/*
 * Describes one validation finding: a fixed message ID plus optional free text, source file URI
 * and number. The with-methods set these, change this same instance and return it, so calls can be
 * chained. ImportParser builds these, for example a noSource ID, or a fileCanNotBeOpened ID
 * together with the source URI that failed.
 */
package de.selsavel.server.data.dataimport.result;

import java.net.URI;

import org.apache.commons.io.FilenameUtils;

public class ImportValidationMessage {

    private final String messageID;

    private String message;

    private URI fileURI;

    private Integer number;

    public ImportValidationMessage(String messageID) {
        this.messageID = messageID;
    }

    public static ImportValidationMessage withMessageID(String messageID) {
        return new ImportValidationMessage(messageID);
    }

    public ImportValidationMessage withMessage(String message) {
        this.message = message;
        return this;
    }

    public ImportValidationMessage withFileURI(URI fileURI) {
        this.fileURI = fileURI;
        return this;
    }

    /**
     * Stores the line in the same number field that withNumber uses, so each of the two overwrites
     * the other.
     */
    public ImportValidationMessage withFileLine(int fileLine) {
        return withNumber(fileLine);
    }

    public ImportValidationMessage withNumber(int number) {
        this.number = number;
        return this;
    }

    public String getMessageID() {
        return messageID;
    }

    public URI getFileURI() {
        return fileURI;
    }

    /**
     * Needs withFileURI to have been called first. It returns only the last path segment, so a URI
     * ending in /data/run1.csv gives run1.csv.
     */
    public String getFileName() {
        return FilenameUtils.getName(this.fileURI.getPath());
    }

    public Integer getNumber() {
        return number;
    }

    public String getNumberAsString() {
        return (number == null) ? "" : String.valueOf(number);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ImportValidationMessage{" +
                "messageID='" + messageID + '\'' +
                ", message='" + message + '\'' +
                ", fileURI=" + fileURI +
                ", number=" + number +
                '}';
    }
}
