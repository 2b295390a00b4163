/*
 * Declares a Room DAO interface with no methods, reached through UserDatabase.friendDao().
 */
package cn.ac.alvario.db;

import androidx.room.Dao;

@Dao
public interface WechatFriendDao {

}
