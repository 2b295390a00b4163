/*
 * Implements the method-less WechatFriendDao, only holding the database passed to its constructor.
 */
package cn.ac.alvario.db;

import androidx.room.RoomDatabase;

public final class WechatFriendDao_Impl implements WechatFriendDao {
  private final RoomDatabase __db;

  public WechatFriendDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
