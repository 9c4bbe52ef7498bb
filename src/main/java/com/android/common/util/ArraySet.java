package com.android.common.util;

import java.util.HashSet;

/**
 * The set the choosers use to skip numbers they have already listed.
 */
public class ArraySet<E> extends HashSet<E> {
}
