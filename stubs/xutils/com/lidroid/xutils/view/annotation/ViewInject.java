// Stand-in for xUtils 2's @ViewInject, written for this project from the app's calls:
// @ViewInject(R.id.x) on a field; ViewUtils.inject fills it with findViewById(x).
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
    int value();
}
