/*
 * Describes the schema change from version 1 to 2. It adds an int adState column to AppConfig and
 * a new LocalHost entity table, and returns false from resetToUpdate.
 */
package net.dalrovia.kunai.support.evolutions;

import java.util.ArrayList;

import net.dalrovia.db.evolution.Evolution;
import net.dalrovia.kunai.models.AppConfig;
import net.dalrovia.kunai.models.LocalHost;

public class DatabaseEvolutionV2 implements Evolution {
    @Override
    public ArrayList<EvolutionData> getNewColumns() {
        ArrayList<EvolutionData> evolution = new ArrayList<EvolutionData>();
        // The column name matches AppConfig's adState field, which getAppConfig sets to 0 for new
        // configs.
        evolution.add(new EvolutionData(AppConfig.class, "adState", "int"));
        return evolution;
    }

    @Override
    public ArrayList<Class> getNewEntities() {
        ArrayList<Class> news = new ArrayList<Class>();
        news.add(LocalHost.class);
        return news;
    }

    @Override
    public boolean resetToUpdate() {
        return false;
    }
}
