package com.yolanda.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the unavailable yolanda DB library, written from the app's calls: marks the field or
 * fields that key a class's table in DhDB. A lone @Id field of type long, Long, int or Integer is an
 * autoincrement key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}
