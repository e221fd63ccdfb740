/*
 * Registers the default shared preferences file with Android's backup service under one key, so
 * those settings are included in backups and restores.
 */
package com.weltavo.paceme;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class BackupHelper extends BackupAgentHelper
{

	static final String PREFS_FILE = "com.weltavo.paceme_preferences";
    static final String BACKUP_KEY = "PaceMePreferencesBackup";

    @Override
    public void onCreate()
    {
	    SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS_FILE);

	    addHelper(BACKUP_KEY, helper);
    }

}
