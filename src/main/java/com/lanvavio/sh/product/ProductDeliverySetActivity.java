/*
 * Lets the user enter a delivery fee and an inventory count for a product being edited, prefilled
 * from the shared edit state in AppConst.proEditState. Pressing finish checks the fee first and
 * then the inventory. Only when both pass does save write them back to that shared state. The
 * activity then opens AddProductActivity and finishes itself. Back leaves without saving anything.
 */
package com.lanvavio.sh.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.state.ProductEditState;

public class ProductDeliverySetActivity extends ActivityBase {

    private ImageView backBtnView;
    private EditText deliveryInpView;
    private EditText inventoryInpView;
    private TextView finishView;

    /**
     * Points to the same object as AppConst.proEditState, so values written in save stay in that
     * shared state after this activity finishes.
     */
    private ProductEditState proEditState = AppConst.proEditState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_delivery_set);

        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        finishView = (TextView)findViewById(R.id.finish);
        finishView.setOnClickListener(activityListener);

        deliveryInpView = (EditText)findViewById(R.id.deliveryInp);
        String deliveryFee = proEditState.getDeliveryFee();
        // Only non-empty stored values are filled in, so on a first visit the fields stay as the
        // layout defines them.
        if (!Utils.isNullOrEmpty(deliveryFee)) {
            deliveryInpView.setText(deliveryFee);
        }
        inventoryInpView = (EditText)findViewById(R.id.inventoryInp);
        String inventory = proEditState.getInventory();
        if (!Utils.isNullOrEmpty(inventory)) {
            inventoryInpView.setText(inventory);
        }
    }

    View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            // menu back
            if (R.id.backBtn == v.getId()) { back(); } else if (R.id.finish == v.getId()) {
                // The && short-circuits: if the fee fails, inventory is not checked, so only one
                // toast shows and focus lands on the first bad field.
                if (isPriceValid() && isInventoryValid()) {
                    save();
                    Intent intent = new Intent(ProductDeliverySetActivity.this, AddProductActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    private boolean isPriceValid() {
        String inpStr = deliveryInpView.getText().toString().trim();

        if (Utils.isNullOrEmpty(inpStr)) {
            Toast.makeText(ProductDeliverySetActivity.this, "请填写运费", Toast.LENGTH_SHORT).show();
            deliveryInpView.requestFocus();
            return false;
        }

        // Zero passes this check, so a fee of "0" is accepted while "-1" is rejected.
        if (Utils.toFloatValue(inpStr) < 0) {
            Toast.makeText(ProductDeliverySetActivity.this, "请正确填写运费", Toast.LENGTH_SHORT).show();
            deliveryInpView.requestFocus();
            return false;
        }

        return true;
    }

    private boolean isInventoryValid() {
        String inpStr = inventoryInpView.getText().toString().trim();

        if (Utils.isNullOrEmpty(inpStr)) {
            Toast.makeText(ProductDeliverySetActivity.this, "请填写库存", Toast.LENGTH_SHORT).show();
            inventoryInpView.requestFocus();
            return false;
        }

        // Unlike the fee, zero is rejected here: "0" fails and "1" passes.
        if (Utils.toIntValue(inpStr) <= 0) {
            Toast.makeText(ProductDeliverySetActivity.this, "请正确填写库存", Toast.LENGTH_SHORT).show();
            inventoryInpView.requestFocus();
            return false;
        }

        return true;
    }

    private void save() {
        // pro state
        double deliveryFeeVal = Utils.toDoubleValue(deliveryInpView.getText().toString().trim());
        // The fee is stored as whatever Utils.calculate returns for the parsed number, not as the
        // raw text, while inventory is stored as typed after trimming.
        String deliveryFee = Utils.calculate(deliveryFeeVal);
        String inventory = inventoryInpView.getText().toString().trim();

        proEditState.setDeliveryFee(deliveryFee);
        proEditState.setInventory(inventory);
    }

}
