package net.dalrovia.db.support;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation declares an Entity as model which should persistent in Sqlite database.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Entity {}
