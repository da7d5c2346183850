/*
 * Maps CachedPurchase objects to and from rows of `play_store_purchase` through the database
 * passed to the constructor. Writes use a reusable insert adapter that replaces rows keyed by
 * purchase_token, and a shared UPDATE statement that sets acknowledged to 1. Each write runs in
 * its own transaction. Reads run SELECT queries and rebuild each object column by column, turning
 * strings back into SkuType, Environment and UUID through the converters. Every method first
 * asserts it is not inside a suspending transaction, and the constructor prepares the SQL once so
 * repeated calls reuse it.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.converters.EnvironmentTypeConverter;
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.converters.UUIDTypeConverter;
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.converters.sku.SkuTypeConverter;
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.sku.SkuType;
import com.drabeza.faster.sdk.billing.model.Environment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class CachedPurchaseDao_Impl implements CachedPurchaseDao {
   private final RoomDatabase __db;
   /**
    * Compiled lazily by Room and reused for every insert call.
    */
   private final EntityInsertionAdapter<CachedPurchase> __insertionAdapterOfCachedPurchase;
   /**
    * One shared statement that is acquired and released around each acknowledgePurchase call.
    */
   private final SharedSQLiteStatement __preparedStmtOfAcknowledgePurchase;

   public CachedPurchaseDao_Impl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfCachedPurchase = new EntityInsertionAdapter<CachedPurchase>(__db) {
         public String createQuery() {
            // OR REPLACE means a second insert with an existing purchase_token deletes the old row
            // and writes the new one whole. Every field is overwritten, acknowledged included.
            return "INSERT OR REPLACE INTO `play_store_purchase` (`purchase_token`,`sku_type`,`signature`,`original_json`,`acknowledged`,`product_id`,`environment`,`purchase_id`) VALUES (?,?,?,?,?,?,?,?)";
         }

         // Binds parameters 1 to 8 in the same column order as the INSERT. Every column is
         // declared NOT NULL with no default, so any null bound here makes the insert fail.
         public void bind(SupportSQLiteStatement stmt, CachedPurchase value) {
            if (value.getPurchaseToken() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getPurchaseToken());
            }

            // The enum is stored as the converter's string; a null result is bound as NULL.
            String _tmp = SkuTypeConverter.toString(value.getSkuType());
            if (_tmp == null) {
               stmt.bindNull(2);
            } else {
               stmt.bindString(2, _tmp);
            }

            if (value.getSignature() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getSignature());
            }

            if (value.getOriginalJson() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindString(4, value.getOriginalJson());
            }

            // Booleans are stored as INTEGER 1 or 0. The readers map any non-zero value back to
            // true.
            long _tmp_1 = value.getAcknowledged() ? 1 : 0;
            stmt.bindLong(5, _tmp_1);
            if (value.getProductId() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getProductId());
            }

            String _tmp_2 = EnvironmentTypeConverter.toString(value.getEnvironment());
            if (_tmp_2 == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, _tmp_2);
            }

            // The object's id goes into the purchase_id column in string form, not into the
            // primary key.
            String _tmp_3 = UUIDTypeConverter.toString(value.getId());
            if (_tmp_3 == null) {
               stmt.bindNull(8);
            } else {
               stmt.bindString(8, _tmp_3);
            }

         }
      };
      this.__preparedStmtOfAcknowledgePurchase = new SharedSQLiteStatement(__db) {
         public String createQuery() {
            // If no row has the token, nothing changes and no error is raised.
            return "UPDATE play_store_purchase SET acknowledged = 1 WHERE purchase_token = ?";
         }
      };
   }

   /**
    * An exception from the insert propagates after endTransaction has rolled the write back.
    */
   public void insert(final CachedPurchase purchase) {
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      try {
         this.__insertionAdapterOfCachedPurchase.insert(purchase);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

   }

   public void acknowledgePurchase(final String purchaseToken) {
      this.__db.assertNotSuspendingTransaction();
      // The statement is released in the finally block so the next call can reuse it, even when
      // the update throws.
      SupportSQLiteStatement _stmt = this.__preparedStmtOfAcknowledgePurchase.acquire();
      if (purchaseToken == null) {
         _stmt.bindNull(1);
      } else {
         _stmt.bindString(1, purchaseToken);
      }

      this.__db.beginTransaction();

      try {
         // The number of rows affected is discarded, so the caller cannot tell whether the token
         // existed.
         _stmt.executeUpdateDelete();
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
         this.__preparedStmtOfAcknowledgePurchase.release(_stmt);
      }

   }

   /**
    * Returns every row as a new list; an empty table gives an empty list, not null.
    */
   public List<CachedPurchase> getAll() {
      String _sql = "SELECT * FROM play_store_purchase";
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      this.__db.assertNotSuspendingTransaction();
      // The false flag returns the cursor without copying it, and no cancellation signal is
      // passed.
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

      List<CachedPurchase> _result;
      try {
         // Column indices are looked up by name once, before the loop, and an exception is thrown
         // if a column is missing. This keeps the mapping independent of column order in SELECT *.
         int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
         int _cursorIndexOfSkuType = CursorUtil.getColumnIndexOrThrow(_cursor, "sku_type");
         int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
         int _cursorIndexOfOriginalJson = CursorUtil.getColumnIndexOrThrow(_cursor, "original_json");
         int _cursorIndexOfAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged");
         int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
         int _cursorIndexOfEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "environment");
         int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_id");
         // The list is sized from the row count so adding items does not need to regrow it.
         _result = new ArrayList<CachedPurchase>(_cursor.getCount());

         while(_cursor.moveToNext()) {
            String _tmpPurchaseToken;
            _tmpPurchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
            SkuType _tmpSkuType;
            _tmpSkuType = SkuTypeConverter.toSkuType(_cursor.getString(_cursorIndexOfSkuType));
            String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            String _tmpOriginalJson;
            _tmpOriginalJson = _cursor.getString(_cursorIndexOfOriginalJson);
            boolean _tmpAcknowledged;
            // For example, a stored 1 becomes true and 0 becomes false.
            int _tmp = _cursor.getInt(_cursorIndexOfAcknowledged);
            _tmpAcknowledged = _tmp != 0;
            String _tmpProductId;
            _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            Environment _tmpEnvironment;
            _tmpEnvironment = EnvironmentTypeConverter.fromString(_cursor.getString(_cursorIndexOfEnvironment));
            UUID _tmpId;
            _tmpId = UUIDTypeConverter.fromString(_cursor.getString(_cursorIndexOfId));
            CachedPurchase _item = new CachedPurchase(_tmpPurchaseToken, _tmpSkuType, _tmpSignature, _tmpOriginalJson, _tmpAcknowledged, _tmpProductId, _tmpEnvironment, _tmpId);
            _result.add(_item);
         }
      } finally {
         // The cursor is closed and the query object returned to its pool even if a converter
         // throws while mapping a row.
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   /**
    * purchase_token is the primary key, so at most one row matches. This returns that row or null.
    */
   public CachedPurchase getByPurchaseToken(final String purchaseToken) {
      String _sql = "SELECT * FROM play_store_purchase WHERE purchase_token = ?";
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      if (purchaseToken == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, purchaseToken);
      }

      this.__db.assertNotSuspendingTransaction();
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

      CachedPurchase _result;
      try {
         int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
         int _cursorIndexOfSkuType = CursorUtil.getColumnIndexOrThrow(_cursor, "sku_type");
         int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
         int _cursorIndexOfOriginalJson = CursorUtil.getColumnIndexOrThrow(_cursor, "original_json");
         int _cursorIndexOfAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged");
         int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
         int _cursorIndexOfEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "environment");
         int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_id");
         // moveToFirst returns false when no row matched, which makes the result null.
         if (_cursor.moveToFirst()) {
            String _tmpPurchaseToken;
            _tmpPurchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
            SkuType _tmpSkuType;
            _tmpSkuType = SkuTypeConverter.toSkuType(_cursor.getString(_cursorIndexOfSkuType));
            String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            String _tmpOriginalJson;
            _tmpOriginalJson = _cursor.getString(_cursorIndexOfOriginalJson);
            boolean _tmpAcknowledged;
            int _tmp = _cursor.getInt(_cursorIndexOfAcknowledged);
            _tmpAcknowledged = _tmp != 0;
            String _tmpProductId;
            _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            Environment _tmpEnvironment;
            _tmpEnvironment = EnvironmentTypeConverter.fromString(_cursor.getString(_cursorIndexOfEnvironment));
            UUID _tmpId;
            _tmpId = UUIDTypeConverter.fromString(_cursor.getString(_cursorIndexOfId));
            _result = new CachedPurchase(_tmpPurchaseToken, _tmpSkuType, _tmpSignature, _tmpOriginalJson, _tmpAcknowledged, _tmpProductId, _tmpEnvironment, _tmpId);
         } else {
            _result = null;
         }
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _result;
   }
}
