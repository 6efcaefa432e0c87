/*
 * Keeps account records keyed by user id and stores them as one encrypted XML file, with a plain
 * "key:value" info file kept beside it for the current identity. start fixes the encrypted file
 * path and, when the file is missing, writes an empty list to it. loadAccounts then reads a legacy
 * plain accounts.xml (deleting it) and the encrypted file into the map. saveAccount changes the
 * map, copies it into the AccountList and rewrites the whole file on a new thread. The map and the
 * list are shared state guarded by this object's monitor, and observers are told of changes only
 * when a caller asks.
 */
package org.norlevan.ngn.services.impl;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.AccountList;
import org.norlevan.ngn.services.ConfigService;
import org.norlevan.ngn.services.ManagedService;
import org.norlevan.ngn.utils.FileUtils;
import org.norlevan.ngn.utils.NotifyingObservable;
import org.norlevan.ngn.utils.secure.AesCipher;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class AccountStoreImpl extends NotifyingObservable implements ManagedService, ConfigService {
    /**
     * Holds the last result of start and is cleared by stop; isLoaded combines it with the file's
     * existence to decide whether saveAsync writes.
     */
    private boolean loaded = false;
    /**
     * The list that saveAccounts serializes; syncAccountList rebuilds it from the map, so every
     * change must go into the map first.
     */
    private AccountList accountList = new AccountList();
    /**
     * A LinkedHashMap keyed by user id, so saving an existing id replaces its record but keeps its
     * place, and file order follows first insertion.
     */
    private Map<String, AccountInfo> accounts = new LinkedHashMap<String, AccountInfo>();
    /**
     * Null until start runs, and set back to null when the file cannot be created.
     */
    private File accountFile = null;

    /**
     * A TreeMap, so saveInfo writes the info lines sorted by key.
     */
    private Map<String, String> info = new TreeMap<String, String>();

    /**
     * Saving is allowed once start succeeded or the encrypted file already exists; saveAsync
     * does nothing otherwise.
     */
    private boolean isLoaded() {
        return loaded || (accountFile != null && accountFile.exists());
    }

    @Override
    public boolean start() {
        // Makes lookups through this thread's context class loader use the loader that loaded this
        // class.
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

        AesCipher aesCipher = new AesCipher();
        //新文件
        accountFile = new File(String.format("%s/%s", NgnEngine.getInstance().getIdentityService().getDataPath(), aesCipher.encrypt("accounts1") + ".xml"));

        // An existing file counts as loaded without being read here; its contents are read only by
        // loadAccounts.
        boolean loaded = true;
        if (!accountFile.exists()) {
            try {
                accountFile.createNewFile();
                // A new file is filled at once with an encrypted, empty accounts document, so
                // loadAccounts later decrypts valid content; saveAccounts always returns true.
                loaded = saveAccounts();
            } catch (IOException e) {
                e.printStackTrace();
                // With no file and loaded false, isLoaded is false, so later saveAsync calls write
                // nothing.
                accountFile = null;
                loaded = false;
            }
        }

        this.loaded = loaded;
        return loaded;
    }

    @Override
    public boolean stop() {
        // Writes the info file before it is cleared; otherwise the last changes would be lost.
        saveInfo();

        info.clear();
        deleteObservers();

        this.loaded = false;

        return true;
    }

    @Override
    public boolean loadAccounts() {
        // A fresh list stops repeated calls from piling up duplicates, but the map is not cleared,
        // so records from earlier loads stay unless a reload replaces them by user id.
        accountList = new AccountList();

        //老文件
        boolean migrated = false;
        File f = new File(String.format("%s/%s", NgnEngine.getInstance().getIdentityService().getDataPath(), "accounts.xml"));
        if (f != null && f.exists()) {
            // Legacy records are read first, and the file is deleted afterwards, so the migration
            // runs only once.
            List<AccountInfo> ll = parseAccounts(FileUtils.readFile(f.getParent(), f.getName()));
            for (AccountInfo a : ll) {
                accountList.addAccount(a);
            }
            migrated = true;
            f.delete();
        }

        if (accountFile != null && accountFile.exists()) {
            //加密
            List<AccountInfo> ll = parseAccounts(new AesCipher().decrypt(FileUtils.readFile(accountFile.getParent(), accountFile.getName())));
            for (AccountInfo a : ll) {
                accountList.addAccount(a);
            }
        }

        synchronized (this) {
            // When a user id appears twice in the list, the later item wins in the map, so an
            // encrypted-file record replaces a legacy record with the same id.
            for (AccountInfo i : accountList.getAccountSet().getItems()) {
                accounts.put(i.getUserId(), i);
            }
            if (migrated) {
                // After a migration the map is copied into the list and written out encrypted;
                // otherwise the legacy records would exist only in memory once the plain file is
                // gone.
                syncAccountList();
                saveAsync();
            }
        }

        // Info is loaded last, for the identity set in the configuration at this point.
        loadInfo();
        return true;
    }

    @Override
    public void saveAccount(AccountInfo accountInfo) {
        // Saves without notifying observers.
        saveAccount(accountInfo, false);
    }

    @Override
    public void saveAccount(AccountInfo accountInfo, boolean flag) {
        synchronized (this) {
            // Map update, list rebuild and save start happen under one lock; the background save
            // takes the same monitor, so it cannot run until this block exits.
            accounts.put(accountInfo.getUserId(), accountInfo);
            syncAccountList();
            saveAsync();
        }
        if (flag) {
            // Observers are notified outside the lock, after the save has been started.
            setChanged();
            notifyObservers();
        }
    }

    public void addAccountFromJson(JSONObject objJson) {
        AccountInfo accountInfo = new AccountInfo();
        try {
            // Optional fields default to an empty string, and priority defaults to 0.
            accountInfo.setServer(objJson.has("server") ? objJson.getString("server") : "");
            // user_id, email, avatar, dob, gender, country, state and city are required. A missing
            // one throws JSONException and skips the remaining setters, and the partly filled
            // account is not saved. For example, with no "email", only server, user id, account
            // name, name and user name are set.
            accountInfo.setUserId(objJson.getString("user_id"));
            accountInfo.setAccountName(objJson.has("accountName") ? objJson.getString("accountName") : "");
            accountInfo.setName(objJson.has("name") ? objJson.getString("name") : "");
            accountInfo.setUserName(objJson.has("user_name") ? objJson.getString("user_name") : "");
            accountInfo.setEmail(objJson.getString("email"));
            accountInfo.setTitle(objJson.has("user_title") ? objJson.getString("user_title") : "");
            accountInfo.setAvatar(objJson.getString("avatar"));
            accountInfo.setDob(objJson.getString("dob"));
            accountInfo.setGender(objJson.getInt("gender"));
            accountInfo.setCountry(objJson.getString("country"));
            accountInfo.setState(objJson.getString("state"));
            accountInfo.setCity(objJson.getString("city"));
            accountInfo.setPhoneNumber(objJson.has("user_phone") ? objJson.getString("user_phone") : "");
            accountInfo.setPriority(objJson.has("priority") ? objJson.getInt("priority") : 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Saved without notifying observers.
        saveAccount(accountInfo);
    }

    /**
     * Callers hold the monitor; the list returned by getItems is cleared and refilled in place in
     * map order, and that same list is what toXml writes.
     */
    private void syncAccountList() {
        List<AccountInfo> items = accountList.getAccountSet().getItems();
        Iterator<AccountInfo> iterator = accounts.values().iterator();

        items.clear();
        while (iterator.hasNext()) {
            items.add(iterator.next());
        }
    }

    @Override
    public AccountInfo getAccount(String userId) {
        synchronized (this) {
            // Returns null for an unknown or never-loaded user id.
            return accounts.get(userId);
        }
    }

    private void loadInfo() {
        info.clear();

        String impi = getIdentityImpi();
        // With no identity configured, info stays empty and no file is touched.
        if (impi.length() == 0) {
            return;
        }

        File file = new File(String.format("%s/%s", NgnEngine.getInstance().getIdentityService().getDataPath(), impi + ".info"));
        if (!file.exists()) {
            try {
                // An empty file is created because saveInfo only writes to an existing file.
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bf = new BufferedReader(isr);
            String line = null;

            while ((line = bf.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Only the first two parts are kept: "a:b:c" stores a mapped to b. A line with no
                // colon, or "key:" (split drops trailing empty parts), is skipped. A repeated key
                // keeps its last value.
                String[] items = line.split(":");
                if (items.length > 1) {
                    info.put(items[0], items[1]);
                }
            }

            fis.close();
            bf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String ver = info.get("version");
        // A missing or non-numeric version counts as 0. The lines read are kept only when the
        // file holds version 2 or more.
        int v = 0;
        try {
            v = Integer.parseInt(ver);
        } catch (Exception e) {
        }

        if (v < 2) {
            info.clear();
        }
    }

    @Override
    public Map<String, String> getInfo() {
        // Returns the live map, so callers' changes reach disk at the next saveInfo.
        return info;
    }

    @Override
    public void saveInfo() {
        String impi = getIdentityImpi();
        if (impi.length() == 0) {
            return;
        }

        File file = new File(String.format("%s/%s", NgnEngine.getInstance().getIdentityService().getDataPath(), impi + ".info"));
        // No file is created here; it exists only once loadInfo has run for this identity.
        if (!file.exists()) {
            return;
        }

        if (!info.containsKey("version")) {
            // Stamps version 2 so the next loadInfo keeps these lines rather than clearing them.
            info.put("version", String.valueOf(2));
        }

        try {
            // FileWriter replaces the file's contents, so the file holds exactly the current
            // entries.
            FileWriter fileWriter = new FileWriter(file);
            // Locks the info map itself, not this object's monitor.
            synchronized (info) {
                for (Map.Entry<String, String> entry : info.entrySet()) {
                    fileWriter.write(entry.getKey() + ":" + entry.getValue() + "\n");
                }
            }
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getIdentityImpi() {
        // One leading zero is stripped: "0123" becomes "123", while "00123" becomes "0123". An
        // empty value stays empty.
        String impi = NgnEngine.getInstance().getConfigService().getStringOrDefault("IDENTITY_IMPI", "");
        if (impi.length() > 0) {
            if (impi.startsWith("0")) {
                impi = impi.substring(1);
            }
        }

        return impi;
    }

    private void saveAsync() {
        if (!isLoaded()) {
            return;
        }

        // Each call starts its own thread; writes are serialized by the monitor in saveAccounts,
        // and each writes the whole list as it stands when it runs.
        new Thread(new Runnable() {
            public void run() {
                saveAccounts();
            }
        }).start();
    }

    private static String toXml(List<AccountInfo> accounts) {
        AesCipher aesCipher = new AesCipher();

        // An IOException is logged and an empty string is returned.
        String xml = "";
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "accounts");
            for (AccountInfo account : accounts) {
                serializer.startTag(null, "account");

                serializer.startTag(null, "server");
                serializer.text(account.getServer());
                serializer.endTag(null, "server");

                serializer.startTag(null, "user_id");
                serializer.text(account.getUserId());
                serializer.endTag(null, "user_id");

                serializer.startTag(null, "accountName");
                serializer.text(account.getAccountName());
                serializer.endTag(null, "accountName");

                //加密
                serializer.startTag(null, "name");
                // Name and user name are encrypted one by one inside a document that saveAccounts
                // encrypts again as a whole; parseAccounts reverses both steps.
                serializer.text(aesCipher.encrypt(account.getName()));
                serializer.endTag(null, "name");
                serializer.startTag(null, "user_name");
                serializer.text(aesCipher.encrypt(account.getUserName()));
                serializer.endTag(null, "user_name");

                serializer.startTag(null, "email");
                serializer.text(account.getEmail());
                serializer.endTag(null, "email");

                serializer.startTag(null, "user_title");
                serializer.text(account.getTitle());
                serializer.endTag(null, "user_title");

                serializer.startTag(null, "avatar");
                serializer.text(account.getAvatar());
                serializer.endTag(null, "avatar");

                serializer.startTag(null, "dob");
                serializer.text(account.getDob());
                serializer.endTag(null, "dob");

                serializer.startTag(null, "position");
                serializer.text(account.getPosition());
                serializer.endTag(null, "position");

                serializer.startTag(null, "country");
                serializer.text(account.getCountry());
                serializer.endTag(null, "country");

                serializer.startTag(null, "state");
                serializer.text(account.getState());
                serializer.endTag(null, "state");

                serializer.startTag(null, "city");
                serializer.text(account.getCity());
                serializer.endTag(null, "city");

                serializer.startTag(null, "priority");
                // Priority and gender are written as decimal text and read back with
                // Integer.valueOf.
                serializer.text(String.valueOf(account.getPriority()));
                serializer.endTag(null, "priority");

                serializer.startTag(null, "gender");
                serializer.text(String.valueOf(account.getGender()));
                serializer.endTag(null, "gender");

                serializer.startTag(null, "phoneNumber");
                serializer.text(account.getPhoneNumber());
                serializer.endTag(null, "phoneNumber");

                serializer.endTag(null, "account");
            }
            serializer.endTag(null, "accounts");
            serializer.endDocument();

            serializer.flush();
            xml = writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return xml;
    }

    private static List<AccountInfo> parseAccounts(String xml) {
        List<AccountInfo> accounts = new ArrayList<AccountInfo>();

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            // Elements are matched by local name only, so the order of fields inside an account
            // does not matter to the reader.
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser pullParser = pullParserFactory.newPullParser();
            pullParser.setInput(new StringReader(xml));

            int eventType = pullParser.getEventType();
            // True between an account start tag and its end tag; field tags outside an account are
            // ignored.
            boolean flag = false;
            AccountInfo account = new AccountInfo();

            //解密
            AesCipher aesCipher = new AesCipher();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = pullParser.getName();

                    if (name.equals("account")) {
                        flag = true;
                        // Each account element starts a new record, so fields missing from one
                        // account are not copied over from the previous one.
                        account = new AccountInfo();
                    } else if (flag) {
                        try {
                            if (name.equals("server")) {
                                account.setServer(pullParser.nextText());
                            } else if (name.equals("user_id")) {
                                account.setUserId(pullParser.nextText());
                            } else if (name.equals("accountName")) {
                                account.setAccountName(pullParser.nextText());
                            } else if (name.equals("name")) {
                                account.setName(aesCipher.decrypt(pullParser.nextText()));
                            } else if (name.equals("user_name")) {
                                account.setUserName(aesCipher.decrypt(pullParser.nextText()));
                            } else if (name.equals("email")) {
                                account.setEmail(pullParser.nextText());
                            } else if (name.equals("user_title")) {
                                account.setTitle(pullParser.nextText());
                            } else if (name.equals("avatar")) {
                                account.setAvatar(pullParser.nextText());
                            } else if (name.equals("dob")) {
                                account.setDob(pullParser.nextText());
                            } else if (name.equals("position")) {
                                account.setPosition(pullParser.nextText());
                            } else if (name.equals("country")) {
                                account.setCountry(pullParser.nextText());
                            } else if (name.equals("state")) {
                                account.setState(pullParser.nextText());
                            } else if (name.equals("city")) {
                                account.setCity(pullParser.nextText());
                            } else if (name.equals("priority")) {
                                account.setPriority(Integer.valueOf(pullParser.nextText()));
                            } else if (name.equals("gender")) {
                                account.setGender(Integer.valueOf(pullParser.nextText()));
                            } else if (name.equals("phoneNumber")) {
                                account.setPhoneNumber(pullParser.nextText());
                            }
                        } catch (IOException e) {
                            // An IOException while reading one field is logged, and parsing goes
                            // on with the next event.
                            e.printStackTrace();
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && pullParser.getName().equals("account")) {
                    // A record is added at its end tag, so an unclosed last account is not
                    // returned.
                    accounts.add(account);
                    flag = false;
                }
                eventType = pullParser.next();
            }

        } catch (XmlPullParserException e) {
            // A parse error ends the loop, and the accounts completed before it are still
            // returned; if decryption yields text that is not XML, that can be none.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return accounts;
    }

    private boolean saveAccounts() {
        synchronized (this) {
            synchronized (this) {
                //加密保存
                String xml = toXml(accountList.getAccountSet().getItems());
                AesCipher aesCipher = new AesCipher();
                String cipher = aesCipher.encrypt(xml);
                FileUtils.writeFile(accountFile.getAbsolutePath(), cipher, false);
            }
        }

        // Returns true whatever the write did.
        return true;
    }
}
