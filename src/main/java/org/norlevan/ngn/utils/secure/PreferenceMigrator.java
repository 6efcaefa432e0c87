/*
 * Moves each entry of one named SharedPreferences file into a PreferenceBuilder store of the same
 * name, saving every value as a string and clearing the source. Work happens only while the GLOBAL
 * file's app_version is still 0.0. Running it for PROFILE.LIST also migrates each profile file
 * listed there, and running it for GLOBAL records version 1.1, so any file migrated after GLOBAL
 * is skipped.
 */
package org.norlevan.ngn.utils.secure;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PreferenceMigrator {

    private Context context;
    private String prefsName;
    private SharedPreferences prefs;
    private PreferenceBuilder store;
    
    public PreferenceMigrator(Context ctx, String prefs) {
        
        this.context = ctx;
        this.prefsName = prefs;
        this.prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        
        store = new PreferenceBuilder(ctx.getApplicationContext(), prefs);
        
    }

    public void migrateIfNeeded() {

        SharedPreferences globalPrefs = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
        String vers = globalPrefs.getString("app_version", "0.0");
        
        if(vers.equals("0.0")) {
            // first migration, copy profiles
            if(prefsName.equals("PROFILE.LIST")) {
                migrateProfiles();
            }
            
            // migrate all prefs
            migratePreferences();
            
            if(prefsName.equals("GLOBAL")) {
                // Written after migratePreferences cleared GLOBAL, so this mark survives the
                // clear.
                globalPrefs.edit().putString("app_version", "1.1").commit();
            }
        }

        
    }
    
    private void migrateProfiles() {

        // Repeats the caller's check, so only PROFILE.LIST starts the per-profile migrations.
        if(prefsName.equals("PROFILE.LIST")) {
            Set<String> profiles = readProfileList(context.getSharedPreferences("PROFILE.LIST", Context.MODE_PRIVATE), "PROFILES");
            for (String elem : profiles) {
                new PreferenceMigrator(context, elem).migratePreferences();
            }
        }
        
    }
    
    private void migratePreferences() {

        Map<String, ?> map = prefs.getAll();

        // Once this clear commits, the snapshot taken above is the only copy of the old values.
        prefs.edit().clear().commit();
        
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // toString flattens every type, e.g. int 5 becomes "5" and boolean true becomes
            // "true"; each entry commits separately.
            store.edit().putString(entry.getKey(), entry.getValue().toString()).commit();
        }
        
        
    }

    private static Set<String> readProfileList(SharedPreferences prefs, String key) {

        Set<String> result = new TreeSet<String>();
        // Names are colon-separated, e.g. "a::b:a" yields {a, b}: empty pieces are skipped and the
        // TreeSet sorts and removes duplicates, and a missing key gives an empty set.
        for (String elem : prefs.getString(key, "").split(":")) {
            if(elem.length() > 0) result.add(elem);
        }

        return result;

    }
    
}
