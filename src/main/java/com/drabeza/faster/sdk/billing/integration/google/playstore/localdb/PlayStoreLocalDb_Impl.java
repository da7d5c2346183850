/*
 * Stores cached Play Store purchases in a SQLite file with a single table, `play_store_purchase`.
 * createOpenHelper wraps a RoomOpenHelper delegate in an open helper built by the configuration's
 * factory. Room then calls the delegate's hooks as the file is created, migrated, opened or
 * checked against the expected schema. onOpen saves the opened database in mDatabase and starts
 * invalidation tracking, so later queries and change notifications rely on that hook having run
 * first. The purchase DAO is created once and shares this instance, and with it the same
 * transactions and tracker.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.localdb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase.CachedPurchaseDao;
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase.CachedPurchaseDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete database for PlayStoreLocalDb; each hook below touches only the one purchase table.
 */
public final class PlayStoreLocalDb_Impl extends PlayStoreLocalDb {
   /**
    * Volatile so that the unlocked read in purchaseDao sees a fully built DAO published by another
    * thread.
    */
   private volatile CachedPurchaseDao _cachedPurchaseDao;

   protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // Delegate(1) sets schema version 1. The two strings after the delegate are the identity
      // hashes Room compares with the value stored in room_master_table.
      SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
         public void createAllTables(SupportSQLiteDatabase _db) {
            // Column names, types and NOT NULL flags here must match onValidateSchema exactly, or
            // opening the file fails validation. purchase_token is the primary key, so there is
            // one row per token.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `play_store_purchase` (`purchase_token` TEXT NOT NULL, `sku_type` TEXT NOT NULL, `signature` TEXT NOT NULL, `original_json` TEXT NOT NULL, `acknowledged` INTEGER NOT NULL, `product_id` TEXT NOT NULL, `environment` TEXT NOT NULL, `purchase_id` TEXT NOT NULL, PRIMARY KEY(`purchase_token`))");
            _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // Writes the same identity string that is passed to RoomOpenHelper below. A file
            // created here passes Room's identity check on the next open only while both copies
            // agree.
            _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '96db7c1306ac2d27ab2ef7c5856f3ddf')");
         }

         // Runs on destructive migration: it drops the table and then tells each registered
         // callback. It does not recreate the table itself.
         public void dropAllTables(SupportSQLiteDatabase _db) {
            _db.execSQL("DROP TABLE IF EXISTS `play_store_purchase`");
            // mCallbacks is null when no callbacks were registered, so the loop is skipped.
            if (PlayStoreLocalDb_Impl.this.mCallbacks != null) {
               int _size = PlayStoreLocalDb_Impl.this.mCallbacks.size();

               for(int _i = 0; _i < _size; ++_i) {
                  ((RoomDatabase.Callback)PlayStoreLocalDb_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
               }
            }

         }

         public void onCreate(SupportSQLiteDatabase _db) {
            if (PlayStoreLocalDb_Impl.this.mCallbacks != null) {
               int _size = PlayStoreLocalDb_Impl.this.mCallbacks.size();

               for(int _i = 0; _i < _size; ++_i) {
                  ((RoomDatabase.Callback)PlayStoreLocalDb_Impl.this.mCallbacks.get(_i)).onCreate(_db);
               }
            }

         }

         public void onOpen(SupportSQLiteDatabase _db) {
            // Must be assigned before the invalidation tracker is initialised, since that step
            // works on this database handle.
            PlayStoreLocalDb_Impl.this.mDatabase = _db;
            PlayStoreLocalDb_Impl.this.internalInitInvalidationTracker(_db);
            if (PlayStoreLocalDb_Impl.this.mCallbacks != null) {
               int _size = PlayStoreLocalDb_Impl.this.mCallbacks.size();

               for(int _i = 0; _i < _size; ++_i) {
                  ((RoomDatabase.Callback)PlayStoreLocalDb_Impl.this.mCallbacks.get(_i)).onOpen(_db);
               }
            }

         }

         public void onPreMigrate(SupportSQLiteDatabase _db) {
            // Removes Room's FTS sync triggers before a migration runs. This schema declares no
            // FTS table.
            DBUtil.dropFtsSyncTriggers(_db);
         }

         public void onPostMigrate(SupportSQLiteDatabase _db) {
         }

         // Builds the expected table description and compares it with what the file actually
         // holds. Only purchase_token has a non-zero primary-key position (1), and every column is
         // NOT NULL with no default. A mismatch returns false with an Expected/Found message, and
         // Room does not open the database.
         public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
            HashMap<String, TableInfo.Column> _columnsPlayStorePurchase = new HashMap<String, TableInfo.Column>(8);
            _columnsPlayStorePurchase.put("purchase_token", new TableInfo.Column("purchase_token", "TEXT", true, 1, null, 1));
            _columnsPlayStorePurchase.put("sku_type", new TableInfo.Column("sku_type", "TEXT", true, 0, null, 1));
            _columnsPlayStorePurchase.put("signature", new TableInfo.Column("signature", "TEXT", true, 0, null, 1));
            _columnsPlayStorePurchase.put("original_json", new TableInfo.Column("original_json", "TEXT", true, 0, null, 1));
            _columnsPlayStorePurchase.put("acknowledged", new TableInfo.Column("acknowledged", "INTEGER", true, 0, null, 1));
            _columnsPlayStorePurchase.put("product_id", new TableInfo.Column("product_id", "TEXT", true, 0, null, 1));
            _columnsPlayStorePurchase.put("environment", new TableInfo.Column("environment", "TEXT", true, 0, null, 1));
            _columnsPlayStorePurchase.put("purchase_id", new TableInfo.Column("purchase_id", "TEXT", true, 0, null, 1));
            HashSet<TableInfo.ForeignKey> _foreignKeysPlayStorePurchase = new HashSet<TableInfo.ForeignKey>(0);
            HashSet<TableInfo.Index> _indicesPlayStorePurchase = new HashSet<TableInfo.Index>(0);
            TableInfo _infoPlayStorePurchase = new TableInfo("play_store_purchase", _columnsPlayStorePurchase, _foreignKeysPlayStorePurchase, _indicesPlayStorePurchase);
            TableInfo _existingPlayStorePurchase = TableInfo.read(_db, "play_store_purchase");
            if (!_infoPlayStorePurchase.equals(_existingPlayStorePurchase)) {
               return new RoomOpenHelper.ValidationResult(false, "play_store_purchase(com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase.CachedPurchase).\n Expected:\n" + _infoPlayStorePurchase + "\n" + " Found:\n" + _existingPlayStorePurchase);
            } else {
               return new RoomOpenHelper.ValidationResult(true, null);
            }
         }
      }, "96db7c1306ac2d27ab2ef7c5856f3ddf", "c04c64a335396b4ef3931a8b94390737");
      // Hands the context, file name and the callback above to the configured factory. The
      // callback is what drives every hook in the delegate.
      SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback);
      return configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
   }

   protected InvalidationTracker createInvalidationTracker() {
      HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
      HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
      // No shadow or view tables exist, so only writes to play_store_purchase mark observers as
      // stale.
      return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[]{"play_store_purchase"});
   }

   /**
    * Wipes every purchase row and then reclaims disk space. Calling it on the main thread fails
    * the assertion before anything is deleted.
    */
   public void clearAllTables() {
      super.assertNotMainThread();
      SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();

      try {
         // The DELETE commits only if setTransactionSuccessful is reached; an exception rolls it
         // back in endTransaction.
         super.beginTransaction();
         _db.execSQL("DELETE FROM `play_store_purchase`");
         super.setTransactionSuccessful();
      } finally {
         super.endTransaction();
         // The WAL checkpoint runs in the finally block, so it happens even if the DELETE threw.
         _db.query("PRAGMA wal_checkpoint(FULL)").close();
         // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
         // still open on this connection.
         if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
         }

      }

   }

   /**
    * Double-checked locking: the first null check avoids taking the lock once the DAO exists. The
    * second check, inside the lock, stops two threads from each creating a DAO.
    */
   public CachedPurchaseDao purchaseDao() {
      if (this._cachedPurchaseDao != null) {
         return this._cachedPurchaseDao;
      } else {
         synchronized(this) {
            if (this._cachedPurchaseDao == null) {
               this._cachedPurchaseDao = new CachedPurchaseDao_Impl(this);
            }

            return this._cachedPurchaseDao;
         }
      }
   }
}
