/*
 * Keeps one process-wide SQLite connection and routes all node reads and writes through it. The
 * stored tables are a nodes table, with one TEXT column per NODE_KEY, and the loyalty-card tables.
 * The nested helper builds that schema on create. On any version change it drops the nodes table,
 * has LoyaltyCardNode drop its tables and rebuilds everything, so stored rows are lost. Each
 * statement takes the shared lock, opens the helper and writable database on first use, and runs
 * raw SQL. Node lookups build their SQL through Node and turn each row into a Node chosen by its
 * type column.
 */
package com.dalvavan.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvavan.android.node.LoyaltyCardNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.FirebaseConfig;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Reflection;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;
import java.util.HashMap;

public class BarzDbAdapter {

    /**
     * These statics are shared by every caller and are set only by initDbVars, which never clears
     * them, so once opened the database stays open for the life of the process.
     */
    private static BarzDbAdapter dbAdapter;
    private static BarzDatabaseHelper mDbHelper;
    private static SQLiteDatabase mDb;
    /**
     * Lock held around both the lazy opening and each execSQL or rawQuery call, so two threads
     * cannot both create the helper or run statements at the same time.
     */
    private static final Object syncObject = new Object();

    public static class BarzDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "nodesdb";
        private static final int DATABASE_VERSION = 635;
        /**
         * Token handed to LoyaltyCardNode so it can return several CREATE statements as one
         * string; onCreate splits on it and runs them one by one, because execSQL runs a single
         * statement.
         */
        private static final String SQL_STATEMENT_DELIMITER = "SQL_sT4TeMeeNT_DeL1M1Ter";

        public static final String NODES_TABLE_NAME = "nodes";

        public BarzDatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Every NODE_KEY except _ID becomes a TEXT column after the fixed autoincrement _id
         * column. For keys _ID, A and B this yields "CREATE TABLE nodes ( _id INTEGER PRIMARY KEY
         * AUTOINCREMENT, a TEXT,b TEXT);", using each key's getKey value, once the final comma is
         * removed.
         */
        private String getDbCreateString(){
            StringBuilder sb = new StringBuilder();

            sb.append("CREATE TABLE ").append(NODES_TABLE_NAME);
            sb.append(" ( _id INTEGER PRIMARY KEY AUTOINCREMENT, ");

            for (NODE_KEY singleKey : NODE_KEY.values()){
                if (singleKey.equals(NODE_KEY._ID)){
                    continue;
                }
                sb.append(singleKey.getKey()).append(" TEXT,");
            }

            // drop the trailing comma
            sb.deleteCharAt(sb.length() - 1);

            sb.append(");");

            return sb.toString();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            final String dbCreate = getDbCreateString();
            L.p("In DatabaseHelper onCreate: " + dbCreate);
            db.execSQL(dbCreate);

            for (String createSql : LoyaltyCardNode.DB.getCreateTableSQL(SQL_STATEMENT_DELIMITER).split(SQL_STATEMENT_DELIMITER)){
                L.p("In DatabaseHelper onCreate: " + createSql);
                db.execSQL(createSql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change, up or down in number, drops and recreates the tables instead of
            // migrating them, so every cached node and loyalty-card row is discarded.
            final String dropAppNodesTable = "drop table "+NODES_TABLE_NAME;
            db.execSQL(dropAppNodesTable);
            LoyaltyCardNode.DB.dropLoyaltyCardTables(db);
            onCreate(db);
        }
    }

    public BarzDbAdapter() {
    }

    /**
     * Callers must hold syncObject, and every caller here does. The application context is used so
     * the long-lived helper does not keep a reference to a short-lived activity.
     */
    private static void initDbVars(Context context){
        final Context appContext = context.getApplicationContext();
        if (dbAdapter == null){
            dbAdapter = new BarzDbAdapter();
        }
        if (mDbHelper == null){
            mDbHelper = new BarzDatabaseHelper(appContext);
        }
        if (mDb == null){ //A call to mDbHelper.getWritableDatabase() will create & open a database that will be used for reading and writing
            mDb = mDbHelper.getWritableDatabase();
        }
    }

    /**
     * Returns null until one of the static methods has called initDbVars.
     */
    public SQLiteDatabase getDb(){
        return mDb;
    }

    /**
     * Removes rows but keeps the tables. Each delete takes the lock on its own, so this is not one
     * transaction.
     */
    public static void clear(Context context){
        runSql(context, "delete from " + BarzDatabaseHelper.NODES_TABLE_NAME);
        for (String sql : LoyaltyCardNode.DB.getClearTableSQL()){
            runSql(context, sql);
        }
    }

    /**
     * Returns null for empty SQL. Otherwise the caller owns the returned cursor and must close it.
     */
    public static Cursor runSqlForResult(Context context, String sql, boolean allowUiThread){
        if (Strings.isEmpty(sql)) {
            return null;
        }
        if (!allowUiThread){
            UI.warnIfOnUiThread();
        }
        synchronized (syncObject) {
            initDbVars(context);
            return mDb.rawQuery(sql, null);
        }
    }

    /**
     * The same, with the values for the SQL's ? placeholders.
     */
    public static Cursor runSqlForResult(Context context, String sql, String[] args, boolean allowUiThread){
        // Unlike the overload above, this one has no empty-SQL check, so empty SQL goes straight
        // to rawQuery.
        if (!allowUiThread){
            UI.warnIfOnUiThread();
        }
        synchronized (syncObject) {
            initDbVars(context);
            return mDb.rawQuery(sql, args);
        }
    }

    /**
     * Constraint violations are not caught here, unlike the single-argument runSql, so they reach
     * the caller.
     */
    public static void runSql(Context context, String sql, Object[] args){
        synchronized (syncObject) {
            initDbVars(context);
            mDb.execSQL(sql, args);
        }
    }

    /**
     * Defaults to warning when called on the UI thread.
     */
    public static Cursor runSqlForResult(Context context, String sql){
        boolean allowUiThread = false;
        return runSqlForResult(context, sql, allowUiThread);
    }

    /**
     * Empty SQL is skipped. A constraint violation is reported through FirebaseConfig and
     * swallowed, so the caller sees no error. Other SQL exceptions still propagate.
     */
    public static void runSql(Context context, String sql){
        if (Strings.isEmpty(sql)) {
            return;
        }
        synchronized (syncObject) {
            initDbVars(context);
            try {
                mDb.execSQL(sql);
            } catch (SQLiteConstraintException e){
                FirebaseConfig.reportCrash(e);
            }
        }
    }

    public static ArrayList<Node> getFavoriteNodes(Context context) {
        // A favorite is any row whose IS_FAVORITE column is not the empty string. Rows where that
        // column is NULL are also left out, because NULL != '' is not true in SQL.
        return getNodesViaSql(context, "SELECT * FROM "+ BarzDatabaseHelper.NODES_TABLE_NAME+" WHERE "+ NODE_KEY.IS_FAVORITE.getKey()+" != ''");
    }

    public static ArrayList<Node> getNodesViaSql(Context context, String sql){
        boolean allowUiThread = false;
        return getNodesViaSql(context, sql, allowUiThread);
    }

    /**
     * The result is never null. Empty SQL, a null cursor or zero rows give an empty list, and the
     * cursor is closed once all rows are read.
     */
    public static ArrayList<Node> getNodesViaSql(Context context, String sql, boolean allowUiThread){
        ArrayList<Node> nodes = new ArrayList<>();

        if (Strings.isEmpty(sql)) {
            return nodes;
        }

        Cursor nodesQuery;
        L.p("In getNode(), about to execute: " + sql);
        nodesQuery = runSqlForResult(context, sql, allowUiThread);

        if (nodesQuery != null){

            if(nodesQuery.moveToFirst()){

                // The column index is looked up once. Every row is rebuilt by Reflection.getNode,
                // which chooses the Node type from that row's type value.
                final int typeColumnIndex = nodesQuery.getColumnIndex(NODE_KEY.TYPE.getKey());

                do {
                    final String type = nodesQuery.getString(typeColumnIndex);
                    final Node singleNode = Reflection.getNode(type, nodesQuery);
                    nodes.add(singleNode);
                } while (nodesQuery.moveToNext());
            }
            nodesQuery.close();
        }
        return nodes;
    }

    /**
     * An id of -1 means the node is not stored, so no query is made. Otherwise the first matching
     * row is returned, or null when none match.
     */
    public static Node getNode(Context context, int id){
        if (-1 == id) {
            return null;
        }
        final String sql = Node.getSelectString(id);
        final ArrayList<Node> nodes = getNodesViaSql(context, sql);
        if (nodes.size() > 0) {
            return nodes.get(0);
        }
        return null;
    }

    public static ArrayList<Node> getNodeUsingNodeId(Context context, String nodeId){
        // A null or non-numeric string makes Integer.valueOf throw NumberFormatException.
        return getNodeUsingNodeId(context, Integer.valueOf(nodeId));
    }

    public static ArrayList<Node> getNodeUsingNodeId(Context context, int nodeId){
        final ArrayList<Node> nodes = new ArrayList<>();
        if (-1 == nodeId) {
            return nodes;
        }
        final String sql = Node.getSelectStringUsingNodeId(nodeId);
        nodes.addAll(getNodesViaSql(context, sql));
        return nodes;
    }

    /**
     * The SQL is chosen in this order: forced update, forced insert, update when the node has a
     * local _id, then, for a server nodeId only, update or insert. Example: _id -1, nodeId 42, no
     * flags and an _ID value of "-1" leads to an insert followed by a read-back. When both ids are
     * -1 and neither flag is set, no SQL is run.
     */
    public static void saveNode(Context context, Node node, boolean forceUpdate, boolean forceInsert){
        if (null == node) {
            return;
        }
        final int id = node.getId();
        final int nodeId = node.getNodeId();
        String sql = null;
        boolean idChanged = false;
        if (forceUpdate){
            sql = node.getUpdateString(forceUpdate);
            L.p("In saveNode(), want to force update using node id, about to execute: " + sql);
        } else if (forceInsert){
            idChanged = true;
            sql = node.getInsertString(true);
            L.p("In saveNode(), want to force insert, about to execute: " + sql);
        } else if (id != -1){
            sql = node.getUpdateString();
            L.p("In saveNode(), node already in DB, about to execute: " + sql);
        } else if (nodeId != -1){
            if (nodeExistsInDb(node)) {
                sql = node.getUpdateString();
                L.p("In saveNode(), node already in DB, about to execute: " + sql);
            } else {
                idChanged = true;
                sql = node.getInsertString(false);
                L.p("In saveNode(), node isn't in DB, about to execute: " + sql);
            }
        }
        if (Strings.isNotEmpty(sql)){
            runSql(context, sql);
        }
        // After an insert the local _id is generated by SQLite, so the rows with this nodeId are
        // read back. The last one's _id is copied onto the node, so the next save updates that row
        // instead of inserting again.
        if (idChanged) {
            final ArrayList<Node> nodes = new ArrayList<>();
            nodes.addAll(getNodeUsingNodeId(context, nodeId));
            if (nodes.size() > 0){
                final Node dbNode = nodes.get(nodes.size()-1);
                if (null != dbNode) {
                    node.setValue(NODE_KEY._ID, dbNode.getId());
                }
            }
        }
    }

    public static void deleteNodeUsingNodeId(Context context, int nodeId){
        final String sql = Node.getDeleteStringUsingNodeId(nodeId);
        runSql(context, sql);
    }

    /**
     * Existence is judged only from the node's own _ID value, not from a query. Any value other
     * than the string "-1" counts as stored, null included.
     */
    private static boolean nodeExistsInDb(Node node){
        final String id = node.getValue(NODE_KEY._ID);
        return !String.valueOf(-1).equals(id);
    }

    /**
     * Builds a substring LIKE match on fieldToSearch. It can add a second LIKE requiring the
     * column named by type to contain contentType, and an exact NODE_ID match. An empty search
     * string or a null field returns an empty list without querying.
     */
    public static ArrayList<Node> searchForNodes(Context context, boolean allowUiThread, NODE_KEY fieldToSearch, String stringToSearchFor, NODE_KEY type, String contentType, String restrictToNodeId){
        final ArrayList<Node> nodes = new ArrayList<>();
        if (Strings.isEmpty(stringToSearchFor) || null == fieldToSearch){
            return nodes;
        }
        // single quotes are doubled so the values stay inside their SQL literals
        String searchSql = "SELECT * FROM " + BarzDatabaseHelper.NODES_TABLE_NAME + " WHERE " + fieldToSearch.getKey() + " LIKE '%" + stringToSearchFor.replace("'", "''") + "%'";
        if (Strings.isNotEmpty(contentType) && null != type) {
            searchSql += " AND " + type.getKey() + " LIKE '%" + contentType.replace("'", "''") + "%'";
        }

        if (Strings.isNotEmpty(restrictToNodeId)){
            searchSql += " AND " + NODE_KEY.NODE_ID+" = '"+restrictToNodeId.replace("'", "''")+"'";
        }

        L.p("In searchForNodes(), about to execute: " + searchSql);

        nodes.addAll(getNodesViaSql(context, searchSql, allowUiThread));

        return nodes;
    }

    /**
     * The caller's nodeIds list is changed: ids found locally are removed, and only the rest are
     * requested through Api. Example: for ids [1, 2, 3] with 1 and 3 stored, the list becomes [2]
     * and only 2 is fetched. Fetched nodes are processed and saved, then appended after the local
     * ones.
     */
    public static ArrayList<Node> getNodesFromNodeIds(Context context, ArrayList<String> nodeIds){
        final String sql = Node.getSelectStringUsingNodeIdList(nodeIds);
        final ArrayList<Node> nodesInDbWithThisId = getNodesViaSql(context, sql);
        for (Node n : nodesInDbWithThisId){
            final String nodeId = String.valueOf(n.getNodeId());
            if (nodeIds.contains(nodeId)){
                nodeIds.remove(nodeId);
            }
        }
        final ArrayList<HashMap<String, Object>> nodesWithThisId = Api.getNodeListByNodeId(context, nodeIds);
        if (null != nodesWithThisId) {
            for (HashMap<String, Object> nodeFromWebCollection : nodesWithThisId) {
                final Node singleNodeFromWeb = Reflection.getNode(nodeFromWebCollection, nodeFromWebCollection);
                DataFetchService.processAndSaveIncomingNode(context, singleNodeFromWeb);
                nodesInDbWithThisId.add(singleNodeFromWeb);
            }
        }
        return nodesInDbWithThisId;
    }
}
