/*
 * Implements the method-less WechatChatroomDao, only holding the database passed to its
 * constructor.
 */
package cn.ac.alvario.db;

import androidx.room.RoomDatabase;

public final class WechatChatroomDao_Impl implements WechatChatroomDao {
  private final RoomDatabase __db;

  public WechatChatroomDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
