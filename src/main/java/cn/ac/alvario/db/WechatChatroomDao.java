/*
 * Declares a Room DAO interface with no methods, reached through UserDatabase.chatroomDao().
 */
package cn.ac.alvario.db;

import androidx.room.Dao;

@Dao
public interface WechatChatroomDao {

}
