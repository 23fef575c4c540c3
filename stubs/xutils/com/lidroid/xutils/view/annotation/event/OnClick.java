// Stand-in for xUtils 2's @OnClick, written for this project from the app's calls:
// @OnClick(id), @OnClick({ids}) or @OnClick(value = {ids}) on a method taking the clicked View.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClick {
    int[] value();
}
