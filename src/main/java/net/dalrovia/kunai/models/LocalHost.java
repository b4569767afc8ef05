/*
 * Persisted named host and port; its table is added in database version 2.
 */
package net.dalrovia.kunai.models;

import net.dalrovia.db.entity.BaseEntity;
import net.dalrovia.db.support.Entity;

@Entity
public class LocalHost extends BaseEntity {
    public String host;
    public int port;
    public String name;
}
