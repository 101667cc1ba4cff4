/*
 * Shows a dialog with an optional remote logo and a text message, plus a rotating "light" image
 * and a close button. The Builder creates its dialog in the constructor and stores the logo path
 * and content. created() inflates dialog_organization, adds it to that dialog, loads the logo from
 * the media host and sets the text. It then starts a looping rotation on the light image, and the
 * close button dismisses.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

public class OrganizationDialog extends Dialog {
    public OrganizationDialog(Context context) {
        super(context);
    }

    public OrganizationDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {


        private Context context;
        /**
         * Created once per Builder, so every created() call adds another copy of the layout to
         * this same dialog instead of making a new one.
         */
        private OrganizationDialog dialog;
        private ImageView ivClose;
        private ImageView ivLight;
        private ImageView ivLogo;
        private TextView tv;
        private String logoPath;
        private String content;

        public Builder(Context context) {
            this.context = context;
            this.dialog = new OrganizationDialog(context, R.style.Dialog);
        }

        public Builder setOrganizationLogo(String logoPath) {
            this.logoPath = logoPath;
            return this;
        }

        /**
         * A null argument is ignored and keeps any earlier content. Otherwise each literal
         * backslash-n pair becomes a newline, so the text a\nb with a real backslash becomes two
         * lines, a and b.
         */
        public Builder setContent(String content) {
            if (content == null) return this;
            // turn escaped "\n" sequences into real line breaks
            this.content = content.replace("\\n", "\n");
            return this;
        }

        public OrganizationDialog created() {
            View view = View.inflate(context, R.layout.dialog_organization, null);
            // The height is WRAP_CONTENT, so the dialog is only as tall as its content.
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tv = view.findViewById(R.id.tv);
            ivClose = view.findViewById(R.id.iv_close);
            ivLight = view.findViewById(R.id.iv_light);
            ivLogo = view.findViewById(R.id.iv_logo);

            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            if (logoPath != null) {
                GlobalUtil.imageLoad(ivLogo, "https://media.dubbing.example" + logoPath);
            }
            if (content != null) {
                tv.setText(content);
            }

            // A linear interpolator keeps the rotation speed constant. The animation starts as
            // soon as created() runs, before the dialog is shown.
            Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.anim_fm_cd_rotate);
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            operatingAnim.setInterpolator(linearInterpolator);
            ivLight.startAnimation(operatingAnim);

            return dialog;
        }

    }
}
