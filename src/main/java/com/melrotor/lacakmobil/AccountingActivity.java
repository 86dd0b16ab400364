/*
 * Lists pending payment confirmations from the shared PaymentConfirmationList in a ListView. It
 * refreshes when a ConfirmationCheck message arrives, which AlertService sends after reloading
 * that list from the server.
 */
package com.melrotor.lacakmobil;

import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.melrotor.lacakmobiloffline.R;

public class AccountingActivity extends BaseActivity {
    private PaymentConfirmationAdapter adapter;

    @Override
    protected int getLayout() {
        return R.layout.account_layout;
    }

    @Override
    protected void initLayaout() {
        adapter = new PaymentConfirmationAdapter(this, R.layout.account_item_layout);
        ListView listView1 = (ListView)findViewById(R.id.listView1);
        listView1.setAdapter(adapter);
        update();
    }

    @Override
    protected void update(Message msg) {
        if (msg.what == MessageType.ConfirmationCheck.ordinal()) {
            update();
        }
    }

    private void update() {
        View textView1 = findViewById(R.id.textView1);
        textView1.setVisibility(PaymentConfirmationList.getInstance().get().size() > 0 ? View.GONE : View.VISIBLE);

        // Clearing first makes each refresh replace the adapter's rows with the current list
        // instead of appending, so old rows don't pile up.
        adapter.clear();
        adapter.addAll(PaymentConfirmationList.getInstance().get());
        adapter.notifyDataSetChanged();
    }
}
