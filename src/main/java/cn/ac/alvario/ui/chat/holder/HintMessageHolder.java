/*
 * Holder for rows whose refreshView does nothing, so binding a message leaves the view unchanged.
 */
package cn.ac.alvario.ui.chat.holder;

import android.view.View;

import androidx.annotation.NonNull;

import cn.ac.alvario.ui.chat.BaseMessageItemHolder;

public class HintMessageHolder extends BaseMessageItemHolder {
    public HintMessageHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void refreshView() {

    }
}
