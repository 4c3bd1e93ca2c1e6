/*
 * Three date kinds: any, future or past.
 */
package com.valroto.cdic;

public enum DateType {
    ANY, FUTURE, PAST
}
