/*
 * Describes the app database: version 2, named nodekeyboardDB, not in debug mode.
 * getDatabaseEvolution logs the requested versions and maps the upgrade from 1 to 2 to
 * DatabaseEvolutionV2.
 */
package net.dalrovia.kunai.config;

import android.util.Log;

import net.dalrovia.db.DatabaseDescription;
import net.dalrovia.db.evolution.Evolution;
import net.dalrovia.kunai.support.evolutions.DatabaseEvolutionV2;

public class Config {

    public static DatabaseDescription DATABASE_DESCRIPTION = new DatabaseDescription() {
        @Override
        public int getDatabaseVersion() {
            return 2;
        }

        @Override
        public boolean debugMode() {
            return false;
        }

        @Override
        public String getDatabaseName() {
            return "nodekeyboardDB";
        }

        @Override
        public Evolution getDatabaseEvolution(int fromVersion, int toVersion) {
            Log.v("KunaiKeyboard", "Calling Database Evolution from Version " + fromVersion + " to Version " + toVersion);
            if(fromVersion == 1 && toVersion == 2){
                return new DatabaseEvolutionV2();
            }
            // Any other pair gets null, including a jump such as 1 to 3.
            return null;
        }
    };



}
