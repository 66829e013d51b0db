/*
 * Keeps one process-wide map from user identity to SVUser, created lazily with double-checked
 * locking. updateContactsMetaWithUsers syncs that map in place, so any holder of the map returned
 * by getContactsMeta sees the change.
 */
package com.norrador.smartervegas_android.framework.managers;

import com.norrador.smartervegas_android.framework.models.SVUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContactManager {
    private static volatile ContactManager instance;
    public HashMap<String,SVUser> contactsMeta = new HashMap<>();

    public static ContactManager getInstance() {
        if (instance == null) {
            synchronized (ContactManager.class) {
                if (instance == null) {
                    instance = new ContactManager();
                }
            }
        }
        return instance;
    }

    /**
     * Identities absent from users are removed and the rest are put again, replacing their SVUser.
     * If users holds duplicate identities, the last one wins. Example: the map holds {a,b} and
     * users is [b,c]; the result is {b,c}, with b replaced by the new object.
     */
    public void updateContactsMetaWithUsers(List<SVUser> users) {
        HashMap<String, SVUser> contactsMetaMap = new HashMap<>();
        for (SVUser user : users) {
            contactsMetaMap.put(user.getIdentity(), user);
        }
        Iterator<String> iterator = getContactsMeta().keySet().iterator();
        while (iterator.hasNext()) {
            String identity = iterator.next();
            if (!contactsMetaMap.containsKey(identity)) {
                iterator.remove();
            }
        }
        for (SVUser user : contactsMetaMap.values()) {
            getContactsMeta().put(user.getIdentity(),user);
        }
    }

    public HashMap<String,SVUser> getContactsMeta() {
        return this.contactsMeta;
    }
}
