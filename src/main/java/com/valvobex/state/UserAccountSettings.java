/*
 * Keeps the client's account identity (id, password, e-mail, terms flag) and the server's list of
 * player profiles, and turns them into the login command. loadFromFileOrCreateNew must run first:
 * it reads the local account file or, failing that, makes a random id and password, and records
 * which case happened in createdNotPersistedOnServer. Once setAuthChallenge has stored the
 * server's challenge, createLoginAccountCommand sends the password either AES-encrypted (new
 * account) or as an MD5 hash over challenge plus password (known account). Server replies fill the
 * profile list, and password or id updates are written back to the account file.
 */
package com.valvobex.state;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.valvobex.communication.CommandDataInputStream;
import com.valvobex.communication.CommandToServer;
import com.valvobex.communication.CommandToServerBuilder;
import com.valvobex.communication.CommandToServerId;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.utils.SecurityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class UserAccountSettings {
    private static final Logger LOG = LoggerFactory.getLogger(UserAccountSettings.class);
    
    /**
     * Sent as the first field of the login command.
     */
    private static final int PROTOCOL_VERSION = 12;
    
    /**
     * Values that getClientTypeId writes into the login command; any platform not matched there is
     * reported as desktop.
     */
    private static final int CLIENT_TYPE_ID_ANDROID = 2;
    private static final int CLIENT_TYPE_ID_DESKTOP = 3;
    private static final int CLIENT_TYPE_ID_IOS = 4;
    
    private static final String SEPARATOR = "[#]";
    private static final String SEPARATOR_ESCAPED = "\\[#\\]";
    
    /**
     * Name of the account file, resolved through Gdx.files.local for reading, writing and
     * deleting.
     */
    private static final String ACCOUNT_FILE_NAME = "acc";
    
    private static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
    
    /**
     * Shared generator for new account ids and passwords in loadFromFileOrCreateNew.
     */
    private static Random secureRandom = new SecureRandom();
    
    public static final int MAX_PLAYER_NAME_LENGTH = 16;
    
    private long accountUniqueId;
    private String accountPassword;
    private String accountEMail;
    private List<UserAccountPlayerProfile> profileList;
    private boolean termsAccepted = false;
    
    private boolean createdNotPersistedOnServer = true;
    
    /**
     * Server challenge stored by setAuthChallenge; createLoginAccountCommand throws
     * IllegalStateException while it is still null, and otherwise uses it as the AES key source
     * for new accounts or as the hash prefix for known ones.
     */
    private byte[] authChallenge;
    
    /**
     * 
     * @return true, unless loadFromFileOrCreateNew() was called and a valid account
     *      (accountUniqueId > 0 and non-empty password) was loaded from the account file
     */
    public boolean isCreatedNotPersistedOnServer() {
        return createdNotPersistedOnServer;
    }
    
    public boolean isTermsAccepted() {
        return termsAccepted;
    }
    
    public void setTermsAcceptedTrue() {
        this.termsAccepted = true;
    }
    
    public long getAccountUniqueId() {
        return accountUniqueId;
    }
    
    public String getAccountPassword() {
        return accountPassword;
    }


    public List<UserAccountPlayerProfile> getProfileList() {
        return profileList;
    }

    /**
     * must be called before login is started to make sure accountUniqueId and accountPassword are initialized
     * either with data loaded from file, or as a new random id and password string
     */
    public void loadFromFileOrCreateNew() {
        // Clearing the fields first means a missing or unreadable file cannot leave values from an
        // earlier call in place, so the check below falls through to creating a new account.
        accountUniqueId = 0;
        accountPassword = null;
        accountEMail = null;
        profileList = null;
        
        loadAccountDataFromDisk();
        
        // A loaded account is kept only with a positive id and a non-empty password; otherwise a
        // fresh one replaces it.
        if((accountUniqueId <= 0) || (accountPassword == null) || (accountPassword.length() <= 0)) {
            accountUniqueId = Math.abs(secureRandom.nextLong());
            accountPassword = "";
            // The password is two random longs written in base 36 and joined, e.g. 35 gives "z"
            // and 36 gives "10", so it is made of digits and lower-case letters.
            for(int i = 0; i < 2; i++) {
                long uniqueIdLong = Math.abs(secureRandom.nextLong());
                accountPassword += Long.toString(uniqueIdLong, 36);
            }
            
            // This flag picks the login mode in createLoginAccountCommand: true sends the
            // encrypted password so the server can take it on, false sends only a hash.
            createdNotPersistedOnServer = true;
        } else {
            createdNotPersistedOnServer = false;
        }
    }

    /**
     * Fills id, password and e-mail only when the file exists and parses to non-null data; read
     * failures are logged and swallowed, leaving the cleared fields so the caller creates a new
     * account.
     */
    private void loadAccountDataFromDisk() {
        try {
            FileHandle fileHandle = Gdx.files.local(UserAccountSettings.ACCOUNT_FILE_NAME);
            if(fileHandle.exists()) {
                UserAccountFileIO.UserAccountFileData userAccountFileData = UserAccountFileIO.readUserAccountFile(fileHandle);
                if(userAccountFileData != null) {
                    accountUniqueId = userAccountFileData.getAccountId();
                    accountPassword = userAccountFileData.getPassword();
                    accountEMail = userAccountFileData.getEmail();
                    
                    // an existing account file means the terms were accepted before
                    termsAccepted = true;
                }
            }
        } catch(GdxRuntimeException e) {
            LOG.error("GdxRuntimeException while reading account file {}: {}", UserAccountSettings.ACCOUNT_FILE_NAME, e.getMessage(), e);
        } catch(UserAccountFileIO.UserAccountIOException e) {
            LOG.error("Exception while reading account file {}: {}", UserAccountSettings.ACCOUNT_FILE_NAME, e.getMessage(), e);
        }
    }

    /**
     * call this as soon as the server sends a message with the authChallenge data
     * @param authChallenge
     */
    public void setAuthChallenge(byte[] authChallenge) {
        this.authChallenge = authChallenge;
    }
    
    /**
     * Field order is fixed: protocol version int, client type int, a zero byte, account id long,
     * the checksum bytes, then the mode-specific password block. build() runs before the finally
     * block, so the builder is closed after the command is produced and also when any write
     * throws.
     */
    public CommandToServer createLoginAccountCommand(byte[] facesChecksum) throws Exception {
        if(authChallenge == null) {
            throw new IllegalStateException("authChallenge is null");
        }
        
        CommandToServerBuilder commandBuilder = null;
        try {
            commandBuilder = new CommandToServerBuilder(CommandToServerId.LOGIN_ACCOUNT, 256);
        
            commandBuilder.writeInt(PROTOCOL_VERSION);
            commandBuilder.writeInt(getClientTypeId());
            commandBuilder.writeByte(0);
            
            commandBuilder.writeLong(accountUniqueId);
            
            // Written raw, without a length prefix.
            commandBuilder.writeBytes(facesChecksum);
            
            if(createdNotPersistedOnServer) {
                writePasswordDataNewAccount(authChallenge, commandBuilder);
            } else {
                writePasswordDataExistingAccount(authChallenge, commandBuilder);
            }
            
            return commandBuilder.build();
        }
        finally {
            if(commandBuilder != null) {
                commandBuilder.close();
            }
        }
    }

    /**
     * Android maps to 2, iOS to 4, and every other application type falls back to 3.
     */
    private int getClientTypeId() {
        if(Application.ApplicationType.Android.equals(Gdx.app.getType())) {
            return CLIENT_TYPE_ID_ANDROID;
        }
        if(Application.ApplicationType.iOS.equals(Gdx.app.getType())) {
            return CLIENT_TYPE_ID_IOS;
        }
        return CLIENT_TYPE_ID_DESKTOP;
    }

    /**
     * Writes mode byte 0, a short length and the cipher bytes: the password's ISO-8859-1 bytes are
     * zero-padded to whole 16-byte blocks and AES-encrypted with the MD5 hash of the challenge as
     * key, so a 26-char password yields length 32.
     */
    private void writePasswordDataNewAccount(final byte[] authChallenge, CommandToServerBuilder commandBuilder)
            throws NoSuchPaddingException, InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException {
        // LOGIN_MODE_NEW_ACCOUNT:
        //  client sends accountPassword encrypted with authChallenge
        final byte[] passwordEncoded = SecurityUtils.aesEncryptEcb(accountPassword, authChallenge);
        commandBuilder.writeByte(0); // mode = 0 for new account
        commandBuilder.writeShort(passwordEncoded.length);
        commandBuilder.writeBytes(passwordEncoded);
    }
    
    /**
     * Writes mode byte 1 and the 16-byte MD5 digest, with no length prefix since the digest size
     * is fixed. The hashed input is the challenge followed by each password char cast to one byte,
     * keeping only its low 8 bits; e.g. a 16-byte challenge and a 26-char password hash 42 bytes.
     */
    private void writePasswordDataExistingAccount(final byte[] authChallenge, CommandToServerBuilder commandBuilder)
            throws NoSuchAlgorithmException {
        /*
        LOGIN_MODE_EXISTING_ACCOUNT:
         client sends the md5 hash of concat(challenge, password)
        */
        byte[] valueToBeHashed = new byte[authChallenge.length + accountPassword.length()];
        for(int i = 0; i < authChallenge.length; i++) {
            valueToBeHashed[i] = authChallenge[i];
        }
        for(int i = 0; i < accountPassword.length(); i++) {
            valueToBeHashed[authChallenge.length + i] = (byte)accountPassword.charAt(i);
        }
        
        byte[] md5HashBytes = SecurityUtils.getMd5HashBytes(valueToBeHashed);
        
        commandBuilder.writeByte(1); // mode = 1 for existing account
        commandBuilder.writeBytes(md5HashBytes);
    }
    
    /**
     * Writes id, password and e-mail, with 0 in the second slot of the file data; returns what
     * writeUserAccountFile reports, or false if it throws, in which case the error is logged.
     */
    public boolean writeToDisk() {
        String filename = UserAccountSettings.ACCOUNT_FILE_NAME;
        
        UserAccountFileIO.UserAccountFileData userAccountFileData = new UserAccountFileIO.UserAccountFileData(accountUniqueId, 0, accountPassword, accountEMail);
        
        try {
            FileHandle fileHandle = Gdx.files.local(UserAccountSettings.ACCOUNT_FILE_NAME);
            boolean writeSuccess = UserAccountFileIO.writeUserAccountFile(fileHandle, userAccountFileData);
            LOG.info("Account file written: {}", UserAccountSettings.ACCOUNT_FILE_NAME);
            return writeSuccess;
        } catch(Exception e) {
            LOG.error("Could not write account file {}: {}", filename, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Only the file is removed; the in-memory fields keep their values until the next
     * loadFromFileOrCreateNew, which will then create a new account.
     */
    public void deleteAccountFile() {
        FileHandle fileHandle = Gdx.files.local(UserAccountSettings.ACCOUNT_FILE_NAME);
        fileHandle.delete();
    }

    /**
     * @param commandDataInputStream
     * @return count
     * @throws IOException
     */
    public int parsePlayerProfileList(CommandDataInputStream commandDataInputStream) throws IOException {
        // Entries go into a local list that replaces profileList only after all are read, so an
        // IOException partway through leaves the previous list in place.
        List<UserAccountPlayerProfile> profileListLocal = new ArrayList<UserAccountPlayerProfile>();
        
        // The count is one unsigned byte, so 0 to 255 profiles.
        final int nrofPlayers = commandDataInputStream.readUChar();
        
        for(int i = 0; i < nrofPlayers; i++) {
            final UserAccountPlayerProfile userAccountPlayerProfile = new UserAccountPlayerProfile();
            userAccountPlayerProfile.read(commandDataInputStream);
            
            profileListLocal.add(userAccountPlayerProfile);
        }

        this.profileList = profileListLocal;
        
        return profileListLocal.size();
    }

    /**
     * Expects profileList to have been set by parsePlayerProfileList, as it is used without a null
     * check. After skipping one leading byte, all remaining bytes form the profile name, and only
     * the first profile with that exact name is removed; IOExceptions are logged and leave the
     * list unchanged.
     */
    public void notifyPlayerProfileDeleted(CommandDataInputStream commandDataInputStream) {
        try {
            commandDataInputStream.skip(1);
            String profileName = commandDataInputStream.readStringWithoutTerminator(commandDataInputStream.available());
            
            if(profileName != null) {
                for(int i = 0; i < profileList.size();i++) {
                    final UserAccountPlayerProfile playerProfile = profileList.get(i);
                    if(profileName.equals(playerProfile.getName())) {
                        profileList.remove(i);
                        return;
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("IOException while reading PROFILE_SELECT command data: {}", e.getMessage(), e);
        }
    }
    
    public void updatePasswordAndWriteFile(String newPassword) {
        // A write failure is only logged inside writeToDisk; the new password stays in memory
        // either way.
        accountPassword = newPassword;
        writeToDisk();
    }

    public void updateWithExistingAccountDataAndWriteFile(long newAccountUniqueId, String newPassword) {
        accountUniqueId = newAccountUniqueId;
        accountPassword = newPassword;
        // Clearing this flag makes the next login use hash mode with the new id and password.
        createdNotPersistedOnServer = false;
        writeToDisk();
    }
}
