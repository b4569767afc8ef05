package net.dalrovia.kunai.models;

import java.util.UUID;

import net.dalrovia.db.DalroviaDB;
import net.dalrovia.db.entity.BaseEntity;
import net.dalrovia.db.support.Entity;

@Entity
public class AppConfig extends BaseEntity {

    public static final String HOST = "https://relay.example";
    private static AppConfig appConfig;
    public String host;
    public int port;
    public String room;
    public int adState;

    /**
     * @return runtimeInstance of the AppConfig object
     */
    public static AppConfig getAppConfig(){
        appConfig = (AppConfig) DalroviaDB.findById(AppConfig.class, 1L);
        if(appConfig == null){
            appConfig = new AppConfig();
            appConfig.port = 443;
            appConfig.room = UUID.randomUUID().toString().substring(0,5);
            appConfig.host = HOST;
            appConfig.adState = 0;
            appConfig.save();
        }

        // Move stored legacy hosts over to the current one
        if("http://legacy-one.example".equals(appConfig.host)){
            appConfig.host = HOST;
            appConfig.port = 443;
            appConfig.save();
        }

        if("http://legacy-two.example".equals(appConfig.host)){
            appConfig.host = HOST;
            appConfig.port = 443;
            appConfig.save();
        }

        

        return appConfig;
    }

    /**
     * Returns a URL Friendly room name
     * @param txt text
     * @return valid room name
     */
    public static String slugify(String txt){
        return txt.replaceAll("\\s+", "-").replaceAll("[^a-zA-Z0-9-]", "");
    }

    /**
     * @return hostname in form host:port
     */
    public String getHost(){
        return String.format("%s:%d", this.host, this.port);
    }
}
