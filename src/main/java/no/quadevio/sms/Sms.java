package no.quadevio.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Represents an SMS or an MMS, incoming or outgoing.
 * It can produce a formatted list of its parameters for inspection.
 */
public class Sms {

    private long id = 0;
    private String sender = null;
    private String recipient = null;
    private String type = null;
    private String header = null;
    protected String message = null;
    private int priceGroup = 0;
    private String fromAlpha = null;
    private int operator = 0;
    private int replyPath = 0;
    private int replyPathId = 0;
    private int campaignId = 0;
    protected String mms = null;
    
    // ==================== SET METHODS ====================
    
    /**
     * Sets the ID. For incoming SMSes this is unique and identifies the message
     * in question, and can thereby be used by the recepient of such a message
     * later to handle references to the message. For outgoing messages this is 0.
     * @param id The SMS ID.
     */
    public void setId(final long id) {
        // Zero is accepted; only negative IDs are rejected.
        if (id < 0) throw new IllegalArgumentException("Cannot be less than zero.");
        this.id = id;
    }
    
    /**
     * The sender of an outgoing SMS is the integer that shows up with a reply.
     * When receiving reply SMSes this is not used or present.
     * @param sender The SMS sender.
     */
    public void setSender(final String sender) {
        this.sender = sender;
    }
    
    /**
     * If the recipient is a mobile phone, this is that phone's number as a
     * string.
     * @param recipient The veceipient.
     */
    public void setRecipient(final String recipient) {
        this.recipient = recipient;
    }

    /**
     * The only sensible types are 'sms' and 'mms', which this method will not
     * verify, but any other data put in this will make distribution all but
     * impossible.
     * @param type The message type.
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * This is the message text that begins an SMS or MMS. For incoming
     * messages this is never present (pending VSM enhancement). For
     * outgoing messages it corresponds to the header of the SMS campaign
     * and is set to produce personalised messages. If set for an MMS
     * this overrides whatever headers the MMS-file has, and this is the
     * only way to provide a header.
     * @param header The SMS header.
     */
    public void setHeader(final String header) {
        this.header = header;
    }
    
    /**
     * The SMS message (text), make sure to escape the characters // and ##,
     * to \\ and \##. Make sure when setting messages for MMSes that this
     * is not longer than 160 characters, or some operators (NetCom) will
     * pick it off, before reaching the MMS.
     * Not relevant for incoming MMSes. If provided with outgoing MMSes
     * this will override whatever message the MMS-file has. This is the only
     * way to provide a header for MMS-messages.
     * @param message The SMS message.
     */
    public void setMessage(final String message) {
        this.message = message;
    }
            
    /**
     * An integer that translates to a price group set up in VSM. Normally 0.
     * For incoming messages this is always 0.
     * @param priceGroup The price group.
     */
    public void setPriceGroup(final int priceGroup) {
        if (priceGroup < 0) throw new IllegalArgumentException("Cannot be less than zero.");
        this.priceGroup = priceGroup;
    }
    
    /**
     * An optional and operator-dependant way to distinguish between SMS
     * campaigns. Not required, will not affect function, but can also not
     * appear on all operators.
     * @param fromAlpha The from alpha tag.
     */
    public void setFromAlpha(final String fromAlpha) {
        this.fromAlpha = fromAlpha;
    }
    
    /**
     * An integer that translates to an operator set up in VSM. 0 means any
     * operator.
     * @param operator The operator.
     */
    public void setOperator(final int operator) {
        if (operator < 0) throw new IllegalArgumentException("Cannot be less than zero.");
        this.operator = operator;
    }

    /**
     * If this is set to 1 the SMS will be handled as a reply message, in that
     * the sender alpha integer will be omitted. 0 means that this is not in
     * effect and that a sender number will be set for the SMS.
     * @see #setSender(String)
     * @param replyPath The replyPath flag.
     */
    public void setReplyPath(final int replyPath) {
        if (replyPath < 0) throw new IllegalArgumentException("Cannot be less than zero.");
        this.replyPath = replyPath;
    }
    
    /**
     * Not necessary/supported for incoming messages. The VSM campaign ID for
     * replies is set here.
     * @param replyPathId The VSM campaign ID.
     */
    public void setReplyPathId(final int replyPathId) {
        if (replyPathId < 0) throw new IllegalArgumentException("Cannot be less than zero.");
        this.replyPathId = replyPathId;
    }

    /**
     * This is only informative.
     * @param campaignId The campaign ID
     */
    public void setCampaignId(final int campaignId) {
        if (campaignId < 0) throw new IllegalArgumentException("Cannot be less than zero.");
        this.campaignId = campaignId;
    }
    
    // ==================== OTHER SET METHODS ====================
    
    /**
     * Sets the base-64 encoded content of the MMS-file for outgoing MMSes.
     * @param mms The base-64 encoded MMS-content.
     */
    public void setMms(final String mms) {
        this.mms = mms;
    }
    
    /**
     * Packs several files into one and sets the base-64 encoded
     * content as an outgoing MMS content.
     * @param fileNames       The names of the files as they will appear on the other end.
     *                        The files have to be put in the same order.
     * @param files           The files to pack into the MMS.
     * @param mmsTempFileName An absolute path with a file name.
     * @throws UncheckedIOException If a file cannot be read or the temporary file cannot be written.
     */
    public void setMmsFromFiles(final String[] files, final String[] fileNames,
            final String mmsTempFileName) {
        // Entries are paired by index, so fileNames[i] names files[i]; extra names beyond
        // files.length are ignored.
        if (files == null || fileNames == null || mmsTempFileName == null || files.length == 0 ||
                fileNames.length < files.length || mmsTempFileName.equals(""))
            throw new IllegalArgumentException("Cannot accept null or empty arguments, "
                    + "and need as many filenames as files.");
        // Convert the files to base-64 and set the MMS-string to this:
        byte[] buf = new byte[18024];
        // IO failures inside this block reach the caller as UncheckedIOException, and
        // IllegalArgumentException as it is. mms is only replaced after the whole archive has been
        // read back, so on those failures it keeps its previous value.
        try {
            // Initialize the ZipOutputStream:
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
                    mmsTempFileName));
            // Specify Deflater compression:
            out.setLevel(Deflater.DEFAULT_COMPRESSION);
            // Compress the files and put each one in a zip entry:
            for (int i = 0; i < files.length; i++) {
                // get the input stream:
                FileInputStream in = new FileInputStream(files[i]);
                // put this file into the zip archive:
                out.putNextEntry(new ZipEntry(fileNames[i]));
                // transfer bytes from the file to the ZIP file:
                int len;
                // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so
                // this loop copies the whole file.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Complete the entry:
                out.closeEntry();
                in.close();
            }
            // Close the ZIP file:
            out.close();
            // Get the bytes from the file as a byte array:
            File mmsTempFile = new File(mmsTempFileName);
            // The archive is first written to disk and then read back whole, so the temp path must
            // be both writable and readable.
            FileInputStream inStream = new FileInputStream(mmsTempFile);
            // Get the size of the file:
            long length = mmsTempFile.length();
            // You cannot create an array using a long type. It needs to be
            // an int type. Before converting to an int type, check to
            // ensure that file is not larger than Integer.MAX_VALUE.
            if (length > Integer.MAX_VALUE) {
                // This RuntimeException is not caught by the handlers below, so it reaches the
                // caller.
                throw new RuntimeException("MMS is too large.");
            }
            // Create the byte array to hold the data:
            byte[] bytes = new byte[(int)length];
            // Read in the bytes:
            int offset = 0;
            int numRead = 0;
            // A single read may return fewer bytes than asked for, so keep reading until the array
            // is full or the stream reports -1.
            while (offset < bytes.length
                && (numRead = inStream.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }
            // Ensure all the bytes have been read in:
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file "+mmsTempFile.getName());
            }
            // Close the input stream:
            inStream.close();
            // The content is stored only after every byte was read, so a partial archive is never
            // kept.
            this.mms = Base64.getMimeEncoder().encodeToString(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    
    /**
     * Uses the supplied filenames, discarding the paths (as tempting as they are),
     * and puts those files in an MMS.
     * @param files           The files to pack into the MMS.
     * @param mmsTempFileName An absolute path with a file name.
     */
    public void setMmsFromFiles(final String[] files, final String mmsTempFileName) {
        if (files == null || files.length == 0 ||
            mmsTempFileName == null || mmsTempFileName.equals(""))
            throw new IllegalArgumentException("Cannot accept null or empty arguments.");
        String[] fileNames = new String[files.length];
        // The system's path separator ends the path: "C:\pics\a.jpg" on Windows and
        // "/pics/a.jpg" elsewhere give "a.jpg".
        for (int i = 0; i < files.length; i++) fileNames[i] = files[i]
                .substring(files[i].lastIndexOf(File.separatorChar) + 1);
        setMmsFromFiles(files, fileNames, mmsTempFileName);
    }
    
    /**
     * @see no.quadevio.sms.Sms#setMmsFromFiles(String[], String)
     * @param files The files to pack into the MMS.
     */
    public void setMmsFromFiles(final String[] files) {
        // The argument is a list of filenames (with their own system-dependant paths):
        if (files == null || files.length == 0)
            throw new IllegalArgumentException("The argument cannot be null or empty.");
        // Find a nice, unique name for the temporary file:
        String mmsFilename = System.currentTimeMillis() + ".zip";
        // The relative name puts the temp file in the working directory. The file is deleted
        // whether or not packing succeeded.
        try {
            setMmsFromFiles(files, mmsFilename);
        } finally {
            // Then delete the temporary MMS file:
            new File(mmsFilename).delete();
        }
    }
    
    /**
     * Packs all files from a directory and sets the base-64 encoded
     * content as an outgoing MMS content.
     * @param path            An absolute path to a directory.
     * @param includeSubDirs  Whether to traverse subdirs of the specified directory
     *                        when searching for files.
     * @param mmsTempFileName An absolute path with a file name.
     */
    public void setMmsFromDirectory(final String path, final boolean includeSubDirs,
            final String mmsTempFileName) {
        if (path == null || mmsTempFileName == null || path.equals("") ||
                mmsTempFileName.equals(""))
            throw new IllegalArgumentException("The arguments cannot be null or empty.");
    	// findFilesInDirectory throws IllegalArgumentException when path is not a directory. An
    	// empty directory gives an empty array, which setMmsFromFiles rejects with
    	// IllegalArgumentException.
    	setMmsFromFiles(Utilities.findFilesInDirectory(new File(path), includeSubDirs),
    	        mmsTempFileName);
    }
    
    /**
     * Uses a temporary file on the current system, which is deleted after the
     * operation.
     * @see no.quadevio.sms.Sms#setMmsFromDirectory(String, boolean, String)
     * @param path            An absolute path to a directory.
     * @param includeSubDirs  Whether to traverse subdirs of the specified directory
     *                        when searching for files.
     */
    public void setMmsFromDirectory(final String path, final boolean includeSubDirs) {
        if (path == null || path.equals(""))
            throw new IllegalArgumentException("The argument cannot be null or empty.");
        // Find a nice, unique name for the temporary file:
        String mmsFilename = System.currentTimeMillis() + ".zip";
    	// Same relative temp file as in setMmsFromFiles(String[]); it is removed after packing.
    	try {
    	    setMmsFromDirectory(path, includeSubDirs, mmsFilename);
    	} finally {
            // Then delete the temporary MMS file:
            new File(mmsFilename).delete();
    	}
    }
    
    /**
     * Only files directly under the specified directory are used, in their
     * regular order.
     * @see no.quadevio.sms.Sms#setMmsFromDirectory(String, boolean, String)
     * @param path            An absolute path to a directory.
     */
    public void setMmsFromDirectory(final String path) {
        // The argument is a path to a directory, the files in which will
        // be packed into the MMS:
        if (path == null || path.equals(""))
            throw new IllegalArgumentException("The argument cannot be null or empty.");
    	// Subdirectories are not searched, and file order follows File.list.
    	setMmsFromDirectory(path, false);
    }
    
    // ==================== GET METHODS ====================
    
    public long getId() { return id; }
    
    public String getSender() { return sender; }
    
    public String getRecipient() { return recipient; }

    public String getType() { return type; }

    public String getHeader() { return header; }
    
    public String getMessage() { return message; }
            
    /**
     * Always 0 for incoming ones.
     * @return The price group integer (used by set methods).
     */
    public int getPriceGroup() { return priceGroup; }
    
    public String getFromAlpha() { return fromAlpha; }
    
    public int getOperator() { return operator; }

    /**
     * Not necessary/supported for incoming messages.
     * @return An integer, 1 if the flag is switched by the setter, 0 if
     * not.
     */
    public int getReplyPath() { return replyPath; }
    
    /**
     * Not necessary/supported for incoming messages.
     * @return A boolean flag showing the reply path mode.
     */
    public boolean isReplyPath() { return replyPath != 0; }

   /**
     * Not necessary/supported for incoming messages. The VSM campaign ID for
     * replies is set here.
     * @return The VSM campaign ID for replies.
     */
    public int getReplyPathId() { return replyPathId; }
    
    /**
     * This is only informative.
     * @return The campaign ID (if this SMS was part of a campaign)
     */
    public int getCampaignId() { return campaignId; }
    
    // ======================= OTHER GET METHODS ==========================

    /**
     * Returns the content of the MMS-file, for incoming SMSes.
     * @return The base-64 encoded MMS-content.
     */
    public String getMms() {
        return mms;
    }
    
    /**
     * Stores the MMS file in the supplied location.
     * @param   newFilePath A fully qualified path to a file where this MMS's
     *          content will be put/created.
     * @throws  IOException An IOException does occur for missing permissions or 
     *          an invalid filename.
     */
    public void storeMmsAs(final String newFilePath) throws IOException {
        if (newFilePath == null || newFilePath.equals(""))
            throw new IllegalArgumentException("The agrument cannot be " +
                    "null or empty.");
        // The decoded bytes are written as they are; content built by setMmsFromFiles is therefore
        // written out as a zip archive.
        byte[] buf = Base64.getMimeDecoder().decode(mms);
        // Write the decoded content to the location supplied by the user:
        try (FileOutputStream out = new FileOutputStream(newFilePath)) {
            out.write(buf);
        }
    }
    
    public boolean isMms() {
    	// Only the presence of MMS content decides this; the type field is not consulted.
    	return mms != null;
    }
    
    // ==================== COMMON METHODS ====================
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nID : " + id);
        sb.append("\nSender : " + sender);
        sb.append("\nRecipient : " + recipient);
        sb.append("\nType : " + type);
        sb.append("\nHeader : " + header);
        sb.append("\nMessage : " + message);
        sb.append("\nPrice group : " + priceGroup);
        sb.append("\nFrom alpha : " + fromAlpha);
        sb.append("\nOperator : " + operator);
        sb.append("\nReply path : " + replyPath);
        sb.append("\nReply path ID : " + replyPathId);
        sb.append("\nCampaign ID : " + campaignId);
        sb.append("\nMMS : " + (mms != null ? "yes" : "no"));
        // Object.toString uses the overridden hashCode, so two messages with the same ID print the
        // same suffix.
        sb.append("\n->" + super.toString()); // usual Java object descriptor
        return sb.toString();
    }

    /**
     * Checks equality and returns true if and only if the other object is an
     * Sms with the same ID.
     * @param  obj The other object to check up against.
     * @return     The result of the equality check.
     */
    public boolean equals(final Object obj) {
        // Equality depends on the ID alone. Outgoing messages keep ID 0, so any two of them
        // compare equal and share one slot in a hash set.
        if (this == obj) return true; // easy case; same object
        if (obj == null) return false;
        if (!(obj instanceof Sms)) return false;
        return equals((Sms) obj);
    }

    /**
     * Returns true if and only if the other Sms has the same ID.
     * The ID is unique for the SMS campaign so this is enough to make sure
     * the two Sms objects represent the same message.
     * @param  sms The other object to check up against.
     * @return The result of the equality check.
     */
    private boolean equals(final Sms sms) {
        // Every other field is ignored, including the message text and the MMS content.
        if (this.id == sms.id) return true;
        return false;
    }
    
    /**
     * To be consistent with the equals method, this only includes the id field.
     * @return The hash code
     */
    public int hashCode() {
        int result = 17; // takes care of the unlikely 0 value
        // Folds the 64-bit ID into 32 bits by XORing its high and low halves. For example, ID 5
        // gives add = 5 and a result of 37 * 17 + 5 = 634.
        int add = (int)(id ^ (id >>> 32));
        result = 37 * result + add; // we only use the id field
        return result;
    }
}
