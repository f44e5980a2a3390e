/*
 * Shows phone contacts as rows with either an invite button or an invited label, and provides a
 * section index for fast scrolling. Tapping the invite button first registers the phone number
 * through SocialUserHelper. Only when that call reports success is the contact marked invited,
 * stored in preferences and offered through a share chooser with the invite text. Tapping the
 * invited label skips registration and opens the chooser again. The contact list, section names
 * and section sizes are kept as passed in by the caller, so they must agree with each other.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.ArrayList;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.Contact;
import tv.pandora.plup.common.SocialUserHelper;
import tv.pandora.plup.common.ViewUtils;

public class ContactInviteAdapter extends ArrayAdapter<Contact> implements SectionIndexer {

    static class InviteViewHolder {

        TextView nameView;
        TextView numberView;
        TextView inviteButton;
        TextView invitedLabel;
    }

    private Context context;
    private ArrayList<Contact> contacts;

    private int layoutResId;

    private String displayName;

    private String[] sections;

    private int[] sectionPositions;

    /**
     * context must be an Activity, because sendInvite casts it to reach the application for its
     * analytics event. sections and sectionPositions may be null; the indexer then reports no
     * sections and position 0 for every section.
     */
    public ContactInviteAdapter(Context context, int layoutResourceId, ArrayList<Contact> contacts, String displayName, String[] sections, int[] sectionPositions) {
        super(context, layoutResourceId, contacts);

        this.context = context;
        this.contacts = contacts;
        this.layoutResId = layoutResourceId;
        this.displayName = displayName;
        this.sections = sections;
        this.sectionPositions = sectionPositions;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        InviteViewHolder holder = null;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResId, parent, false);
            holder = new InviteViewHolder();

            holder.nameView = (TextView) v.findViewById(R.id.tv_name);
            holder.numberView = (TextView) v.findViewById(R.id.tv_number);
            holder.inviteButton = (TextView) v.findViewById(R.id.tv_invite);
            holder.invitedLabel = (TextView) v.findViewById(R.id.tv_invited);

            ViewUtils.set(holder.inviteButton, null);

            v.setTag(holder);
        } else {
            holder = (InviteViewHolder) v.getTag();
        }
        final Contact item = contacts.get(position);

        holder.nameView.setText(item.getName());
        holder.numberView.setText(item.getPhonenum());

        // Exactly one of the button and the label is visible. Both are set on every bind because a
        // recycled row keeps the visibility left by its previous contact.
        if (item.invited()) {
            holder.inviteButton.setVisibility(View.GONE);
            holder.invitedLabel.setVisibility(View.VISIBLE);
        } else {
            holder.inviteButton.setVisibility(View.VISIBLE);
            holder.invitedLabel.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, so the captured item always matches the contact
        // the row currently shows.
        holder.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerInvite(item.getPhonenum(), new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        if(firebaseError != null) {
                            Toast.makeText(context, R.string.contac_invite_fail_message, Toast.LENGTH_SHORT).show();
                        } else {
                            // On a repeated success this check keeps the number from being stored
                            // in preferences again, but the share chooser still opens either way.
                            if(!item.invited()) {
                                PlupConfig.PlupPreferences.addFriendPhoneNumberInvited(context, item.getPhonenum());
                                item.setInvited(1);
                                notifyDataSetChanged();
                            }
                            // The share intent uses getOrgPhonenum, while registration and
                            // preferences use getPhonenum.
                            sendInvite(item.getOrgPhonenum());
                        }
                    }
                });
            }
        });

        holder.invitedLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendInvite(item.getOrgPhonenum());
            }
        });

        return v;
    }

    private void sendInvite(String phoneNumber) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        String message = String.format(context.getString(R.string.friends_contact_send_message), displayName);

        // The reward line is added only when the stored point value is positive. For example, 50
        // appends a second line formatted with "50", while 0 leaves just the greeting followed by
        // the closing paragraph after a blank line.
        int point = PlupConfig.PlupPreferences.getRewardFriendPhoneNumberPoint(context);

        if(point > 0) {
            message += "\n" + String.format(context.getString(R.string.friends_contact_send_message2), point + "");
        }
        message += "\n\n" + context.getString(R.string.friends_contact_send_message3);

        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");

        sendIntent.putExtra("address", phoneNumber);

        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.invite_friend)));

        // Throws ClassCastException unless context is an Activity.
        PlupApplication application = (PlupApplication)((Activity)context).getApplication();
        application.generateEvent("event", "click:invite", "contactFriendPopupListView");
    }

    private void registerInvite(String phoneNumber, Firebase.CompletionListener listener) {
        SocialUserHelper.registRewardUidPhoneNumber(context, phoneNumber, CommonUtils.getAuthUid(context), CommonUtils.getDisplayName(), CommonUtils.getImgPath(), listener);
    }

    @Override
    public Object[] getSections() {
        // A null array is replaced by an empty one, so callers of the indexer never receive null.
        return sections == null ? new Object[0] : sections;
    }

    @Override
    public int getPositionForSection(int i) {
        // sectionPositions holds the size of each section, not its start, so the start of section
        // i is the sum of the sizes before it. Sizes {3, 5, 2} give 0, 3 and 8 for sections 0, 1
        // and 2. i must not exceed the array length.
        int position = 0;
        if(sectionPositions == null)
            return position;
        for (int j = 0; j < i; j++) {
            position = position + sectionPositions[j];
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Every position reports section 0, whatever the section sizes are.
        return 0;
    }
}
