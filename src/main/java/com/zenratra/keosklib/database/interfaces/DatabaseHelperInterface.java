/*
 * Gives the DAO classes the greenDAO session they take their DAOs from.
 */
package com.zenratra.keosklib.database.interfaces;

import android.content.Context;

import database.DaoSession;

/**
 * Hands the DAO classes their greenDAO session.
 */
public interface DatabaseHelperInterface {

    DaoSession getConnectionGreenDao(Context context);
}
