/*
 * Login screen that collects a name, password and recipient, then starts ChatActivity with them as
 * the "name", "password" and "sendto" extras.
 */
package com.lanvavio.sh.ace.xiatom.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvavio.sh.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_main);

        Button login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are looked up and read at click time, so the latest typed text is
                // sent.
                EditText nameEdit = (EditText) findViewById(R.id.name);
                EditText passwordEdit = (EditText) findViewById(R.id.password);
                EditText sendToEdit = (EditText) findViewById(R.id.sendTo);

                String name = nameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String sendTo = sendToEdit.getText().toString();

                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("password", password);
                // The key is all lower case, "sendto", and ChatActivity must read it under that
                // exact key.
                intent.putExtra("sendto", sendTo);

                startActivity(intent);
            }
        });
    }

}
