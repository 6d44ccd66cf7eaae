/*
 * Gives DbManager the table name addr_search_virtual and a null create statement, for a database
 * file opened through DbContext at default version 1.
 */
package com.beldario.appid903.database;

import android.content.Context;

public class AddressVirtualTable extends DbManager {

    public AddressVirtualTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getCreateTable() {
        return null;
    }

    @Override
    public String getTableName() {
        return "addr_search_virtual";
    }
}
