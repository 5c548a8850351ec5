/*
 * Shows a confirmation with a title and subtitle. Tapping either the close icon or the confirm
 * button opens MenuActivity with fixed extras and dismisses the dialog.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.ui.MenuActivity;

public class BidSuccessDialog extends Dialog {
    private String title, subtitle;
    private TextView text, text2;
    private Context context;
    private Button confirmButton;
    private ImageView closeImage;


    public BidSuccessDialog(Context context, int theme, String title, String subtitle) {
        super(context, theme);
        this.title=title;
        this.subtitle=subtitle;
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qiangdan_success);
        text= (TextView) findViewById(R.id.text);
        text2= (TextView) findViewById(R.id.text2);
        text.setText(title);
        text2.setText(subtitle);
        closeImage= (ImageView) findViewById(R.id.close);
        confirmButton= (Button) findViewById(R.id.confirm);
        closeImage.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }

    /**
     * Both views share this listener, so closing the dialog also navigates instead of just hiding
     * it.
     */
    private View.OnClickListener clickListener=new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent intent=new Intent(context,MenuActivity.class);
            // The extras go under the keys "type" and "reveiver_type" exactly as spelled, so the
            // receiving activity has to read them with those same keys.
            intent.putExtra("type","hy");
            intent.putExtra("reveiver_type","wddd");
            context.startActivity(intent);
            dismiss();
        }
    };
}
