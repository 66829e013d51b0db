/*
 * Turns a flat list of SVUser contacts into a sectioned Android list with rows for friend
 * requests, friends and potential friends, and lets the user change each relationship from its
 * row. initItemsList sorts friendsList into three sections, each headed by a separator ListItem,
 * and stores the result in listItems, which getCount, getItem and getView read. getView binds a
 * recycled row through a view holder and picks the visible controls and click handlers from the
 * contact's status string. Each button calls Api.getService().relationshipAction; its first
 * callback goes through changeOneItemStatus, which sets the new status in friendsList, rebuilds
 * the sections, redraws the list and passes the list to the ContactsAdapterListener. The edit and
 * minimize flags are shared by every row and are read again each time a row is bound.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.custom_views.CircularImageView;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {
    /**
     * Separator kinds, stored in ListItem.type for header rows only. They choose which button a
     * header shows and are separate from the view types below; user rows keep the default type 0.
     */
    public static final int TYPE_LIST_ITEM_SEP_NORMAL = 0;
    public static final int TYPE_LIST_ITEM_SEP_EDITABLE = 1;
    private static final int TYPE_LIST_ITEM_SEP_MINI = 3;

    /**
     * View types returned by getItemViewType. They must stay in the range 0 to getViewTypeCount()
     * - 1 so that ListView recycles a row only into a row of the same layout.
     */
    private static final int TYPE_USER = 0;
    private static final int TYPE_SEPARATOR = 1;


    private LayoutInflater mInflater;
    /**
     * friendsList holds the contacts and is where statuses are kept; listItems is built from it by
     * initItemsList and must be rebuilt after any change to it.
     */
    private final List<SVUser> friendsList = new ArrayList<>();
    private final List<ListItem> listItems = new ArrayList<>();
    private final Context context;
    private TAction<SVUser> onItemClickAction;
    private OnNetworkActivityListener onNetworkActivityListener;
    /**
     * Size of the potential-friends section as set by initItemsList, header row included. The
     * minimize message shows this number.
     */
    private int numOfPotentialFriends = 0;
    /**
     * Set to the current time by changeOneItemStatus and cleared when the whole list is replaced
     * or cleared. Callers can read it through getOverrideDate.
     */
    private Date overrideDate;
    private ContactsAdapterListener listener;
    /**
     * Shared by all friend and blocked rows. When true they show a delete button, and the "My
     * Friends" header reads "Done" instead of "Edit".
     */
    private Boolean isInEditMode = false;
    /**
     * When true, rows in the "waiting" and "none" states hide their main layout. Only the minimize
     * header's button changes it.
     */
    private Boolean isInMiniMode = false;

    /**
     * When the users argument is not null, it is copied into friendsList and the sections are
     * built from it.
     */
    public ContactsAdapter(Context context, List<SVUser> users) {
        // Inflater used by getView to create both row layouts.
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        // With a null list the adapter starts empty: listItems stays empty and there are no
        // headers until refreshAdapterList is called.
        if (users != null) {
            friendsList.addAll(users);
            initItemsList();
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the adapter and resets the override date and the potential-friend count. The rebuild
     * then leaves listItems empty, so the list shows no rows and no headers.
     */
    public void clearAdapter() {
        overrideDate = null;
        friendsList.clear();
        numOfPotentialFriends = 0;
        initItemsList();
        notifyDataSetChanged();
    }


    /**
     * Rebuilds listItems from friendsList. Each contact goes into a section by status: "pending"
     * into requests, "active", "offline" and "blocked" into friends, "waiting" and "none" into
     * potential friends. A header is added only to a section that has at least one contact.
     * Example: pending A, active B, none C, blocked D give [Friend Requests, A, My Friends, B, D,
     * Add Friends, C].
     */
    private void initItemsList() {
        listItems.clear();

        List<ListItem> friendsRequestsListItems = new ArrayList<>();
        List<ListItem> friendsListItems = new ArrayList<>();
        List<ListItem> potentialFriendsListItems = new ArrayList<>();

        // The headers are new objects on every rebuild. ListItem does not override equals, so
        // contains checks for this exact instance, which means each section gets its header once,
        // at the front, before its first contact.
        ListItem separatorPotentialFriends = new ListItem("Add Friends", TYPE_LIST_ITEM_SEP_MINI);
        ListItem separatorFriends = new ListItem("My Friends", TYPE_LIST_ITEM_SEP_EDITABLE);
        ListItem separatorFriendRequests = new ListItem("Friend Requests", TYPE_LIST_ITEM_SEP_NORMAL);


        for (SVUser friend : friendsList) {
            // A null contact or a null status is skipped. A status matching none of the cases
            // below is left out of every section, so getView only ever sees the statuses handled
            // in its own switch.
            if (friend != null && friend.getStatus() != null) {
                String friendStatus = friend.getStatus();
                switch (friendStatus) {
                    case "pending":
                        if (!friendsRequestsListItems.contains(separatorFriendRequests)) {
                            friendsRequestsListItems.add(separatorFriendRequests);
                        }
                        friendsRequestsListItems.add(new ListItem(friend));
                        break;
                    case "active":
                    case "offline":
                    case "blocked":
                        if (!friendsListItems.contains(separatorFriends)) {
                            friendsListItems.add(separatorFriends);
                        }
                        friendsListItems.add(new ListItem(friend));
                        break;
                    case "waiting":
                    case "none":
                        if (!potentialFriendsListItems.contains(separatorPotentialFriends)) {
                            potentialFriendsListItems.add(separatorPotentialFriends);
                        }
                        potentialFriendsListItems.add(new ListItem(friend));
                        break;
                }
            }
        }

        // The order of these three calls sets the order of the sections on screen: requests, then
        // friends, then potential friends.
        listItems.addAll(friendsRequestsListItems);
        listItems.addAll(friendsListItems);
        listItems.addAll(potentialFriendsListItems);
        // The count includes the header. One "none" contact gives a section of two items, so the
        // value is 2.
        numOfPotentialFriends = potentialFriendsListItems.size();
    }

    /**
     * Replaces all contacts with the given list and redraws. The users argument must not be null,
     * because addAll throws on null. Unlike the constructor, it always rebuilds the sections.
     */
    public void refreshAdapterList(List<SVUser> users) {
        overrideDate = null;
        this.friendsList.clear();
        this.friendsList.addAll(users);
        initItemsList();
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, user rows and header rows, matching TYPE_USER and TYPE_SEPARATOR. ListView
        // uses this count to keep a separate recycle pool for each layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A ListItem with no user is a header, so its row uses the separator layout.
        return getItem(position).isTitleOnly() ? TYPE_SEPARATOR : TYPE_USER;
    }


    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public ListItem getItem(int i) {
        if (listItems == null) return null;
        // The position must lie within listItems; an index outside it throws
        // IndexOutOfBoundsException.
        return listItems.get(i);
    }


    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids move whenever initItemsList adds, removes or
        // reorders rows.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int type = getItemViewType(i);

        if (type == TYPE_USER) {
            final UserViewHolder viewHolder;
            // A new row is inflated and its child views are looked up only once. Their references
            // are stored in the holder so that recycled rows skip findViewById.
            if (view == null) {
                viewHolder = new UserViewHolder();
                view = mInflater.inflate(R.layout.item_contacts_list_friend, null);
                viewHolder.mainUserLayout = (RelativeLayout) view.findViewById(R.id.main_user_layout);
                viewHolder.userPic = (CircularImageView) view.findViewById(R.id.item_contact_user_picture);
                viewHolder.name = (TextView) view.findViewById(R.id.item_contact_user_name);

                // layouts to show/hide according to relation
                viewHolder.friendsLayout = view.findViewById(R.id.friend_lyt);
                viewHolder.friendsCircle = (TextView) view.findViewById(R.id.item_contact_friend_online_btn);
                viewHolder.nonFriendsLayout = view.findViewById(R.id.non_friend_lyt);
                viewHolder.minimizedText = (TextView) view.findViewById(R.id.minimize_text);
                viewHolder.friendsRequestLayout = view.findViewById(R.id.friend_request_lyt);
                viewHolder.friendRequestSentStatus = (TextView) view.findViewById(R.id.item_contact_friend_request_sent_status);
                viewHolder.respondToRequestStatus = (TextView) view.findViewById(R.id.item_contact_respond_to_request_status);
                viewHolder.friendIsBlockedStatus = (TextView) view.findViewById(R.id.item_contact_friend_is_blocked);

                viewHolder.friendRequestAcceptLayout = view.findViewById(R.id.item_contact_friend_request_accept_layout);
                viewHolder.friendRequestAcceptPb = (ProgressBar) view.findViewById(R.id.item_contact_friend_request_accept_pb);
                viewHolder.friendRequestAccept = (ImageView) view.findViewById(R.id.item_contact_friend_request_accept);

                viewHolder.friendRequestDenyLayout = view.findViewById(R.id.item_contact_friend_request_deny_layout);
                viewHolder.friendRequestDenyPb = (ProgressBar) view.findViewById(R.id.item_contact_friend_request_deny_pb);
                viewHolder.friendRequestDeny = (ImageView) view.findViewById(R.id.item_contact_friend_request_deny);

                viewHolder.addFriend = (ImageView) view.findViewById(R.id.item_contact_non_friend_add);
                viewHolder.addFriendPb = (ProgressBar) view.findViewById(R.id.add_friend_pb);
                viewHolder.deleteBtnLayout = view.findViewById(R.id.delete_button_layout);
                viewHolder.deleteBtnPb = (ProgressBar) view.findViewById(R.id.delete_button_pb);
                viewHolder.deleteBtn = (ImageButton) view.findViewById(R.id.delete_button);
                viewHolder.blockPb = (ProgressBar) view.findViewById(R.id.block_pb);
                viewHolder.blockBtn = (ImageView) view.findViewById(R.id.item_contact_friend_hide_btn);

                // The holder is attached to the view so the else branch can get it back when
                // ListView hands this row back as convertView.
                view.setTag(viewHolder);

            } else {
                // A recycled view always comes from the same view type, so its tag is a
                // UserViewHolder.
                viewHolder = (UserViewHolder) view.getTag();

            }



            final ListItem userItem = getItem(i);
            // status is never null here, because initItemsList keeps only contacts with a non-null
            // status in listItems.
            final String status = userItem.user.getStatus();
            final String type1 = userItem.user.getType();

            viewHolder.name.setText(userItem.user.getName());
            // The request marker is cleared on every bind. A load started for the user this row
            // showed before then finds a different value and is thrown away.
            viewHolder.requestedImageUrl = null;
            if (type1 != null) {
                // Phone contacts get a placeholder circle. Clearing imageUrl makes sure a Facebook
                // user bound to this row later starts a fresh load.
                if (type1.equals("phone")) {
                    viewHolder.userPic.setImageBitmap(null);
                    viewHolder.userPic.setImageResource(R.drawable.shape_offline_circle);
                    viewHolder.imageUrl = null;
                }

                if (type1.equals("facebook")) {
                    String imageUrl = userItem.user.getImageUrl();
                    viewHolder.requestedImageUrl = imageUrl;
                    // If the row already shows this exact URL, no load starts. Example: a row goes
                    // from Facebook user X to user Y and back to X before Y's image arrives;
                    // imageUrl is still X, so X's picture stays and nothing reloads.
                    if (!imageUrl.equals(viewHolder.imageUrl)) {

                        viewHolder.userPic.setImageBitmap(null);
                        // The load is asynchronous and not tied to the view, so its result is
                        // applied only if the holder still shows a user with this URL.
                        ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Drops the bitmap if the holder has since been bound to another
                                // user. Example: a load for URL U finishes after the row was
                                // rebound to a phone contact, whose requestedImageUrl is null, so
                                // U is not applied.
                                if (!imageUrl.equals(viewHolder.requestedImageUrl)) {
                                    return;
                                }
                                viewHolder.userPic.setImageBitmap(loadedImage);
                                viewHolder.imageUrl = imageUrl;
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }
                }
            }
            // The click handler is set again on every bind because a recycled holder may now show
            // a different user. Only an "active" row passes its user to onItemClickAction.
            viewHolder.mainUserLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (status.equals("active")) {
                        if (onItemClickAction != null) {
                            onItemClickAction.execute(userItem.user);
                        }
                    }
                }
            });


            // Each case sets the visibility of the controls it uses, because a recycled row still
            // carries whatever the previous status left visible.
            switch (status) {
                case "active":
                case "offline":
                    viewHolder.friendsLayout.setVisibility(View.VISIBLE);
                    viewHolder.friendRequestSentStatus.setVisibility(View.GONE);
                    viewHolder.addFriend.setVisibility(View.GONE);
                    viewHolder.friendsRequestLayout.setVisibility(View.GONE);
                    viewHolder.respondToRequestStatus.setVisibility(View.GONE);
                    viewHolder.nonFriendsLayout.setVisibility(View.GONE);
                    viewHolder.friendIsBlockedStatus.setVisibility(View.GONE);
                    viewHolder.deleteBtnLayout.setVisibility(View.GONE);

                    viewHolder.blockBtn.setVisibility(View.VISIBLE);
                    viewHolder.blockPb.setVisibility(View.INVISIBLE);
                    // Friends rows tint the block icon light gray; blocked rows tint the same
                    // drawable another color, so the tint must be set on every bind.
                    DrawableCompat.setTint(viewHolder.blockBtn.getDrawable(), ContextCompat.getColor(context, R.color.lightGray));

                    if (status.equals("active")) {
                        viewHolder.friendsCircle.setBackgroundResource(R.drawable.shape_active_circle);
                    } else if (status.equals("offline")) {
                        viewHolder.friendsCircle.setBackgroundResource(R.drawable.shape_offline_circle);
                    }
                    viewHolder.friendsCircle.setText("");

                    // Tapping shows the spinner in place of the icon and asks the server to block.
                    // Once the first callback runs, the contact becomes "blocked" in the local
                    // list.
                    viewHolder.blockBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewHolder.blockBtn.setVisibility(View.INVISIBLE);
                            viewHolder.blockPb.setVisibility(View.VISIBLE);
                            final SVUser contact = userItem.user;
                            Api.getService().relationshipAction(userItem.user, "block", new Action() {
                                @Override
                                public void execute() {
                                    JsonObject props = new JsonObject();
                                    props.addProperty("action", "block");
                                    Logger.defaultInstance().logEvent("relationship");
                                    // changeOneItemStatus rebuilds and redraws the list. The
                                    // rebind then restores this row's icon and hides the spinner
                                    // according to the new status.
                                    changeOneItemStatus(contact, "blocked");
                                }
                            }, new Action() {
                                @Override
                                public void execute() {

                                }
                            });

                        }
                    });

                    // In edit mode the delete control is shown with its spinner hidden. Outside
                    // edit mode the whole delete layout is hidden.
                    if (isInEditMode) {
                        viewHolder.deleteBtnLayout.setVisibility(View.VISIBLE);
                        viewHolder.deleteBtnPb.setVisibility(View.INVISIBLE);
                        viewHolder.deleteBtn.setVisibility(View.VISIBLE);

                        viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Picks the name used in the confirmation. A phone contact uses
                                // its name, or its phone number if the name is null or empty; a
                                // Facebook contact uses its name. Example: a phone contact named
                                // "" with number 555 is shown as 555.
                                String nameStr1 = null;
                                if (userItem.user.getType().equals("phone")) {
                                    nameStr1 = userItem.user.getName();
                                    if (nameStr1 == null || nameStr1.length() <= 0) {
                                        nameStr1 = userItem.user.getPhone();
                                    }

                                } else if (userItem.user.getType().equals("facebook")) {
                                    nameStr1 = userItem.user.getName();
                                }

                                final String nameStr = nameStr1;
                                // With no usable name no dialog opens, so any other contact type
                                // cannot be removed from this row.
                                if (nameStr == null) {
                                    return;
                                }
                                new CustomDialog(context)
                                        .setTitle("Remove Friend")
                                        .setMessage("Are you sure you want to remove "+nameStr+" from your friends list?")
                                        .setRightButton("No", null)
                                        .setLeftButton("Yes", new CustomDialog.OnClickListener() {
                                            @Override
                                            public void onClick(View v, String text) {
                                                viewHolder.deleteBtnPb.setVisibility(View.VISIBLE);
                                                viewHolder.deleteBtn.setVisibility(View.INVISIBLE);

                                                final SVUser contact = userItem.user;
                                                Api.getService().relationshipAction(userItem.user, "remove", new Action() {
                                                    @Override
                                                    public void execute() {
                                                        // A successful remove also leaves edit mode, so the
                                                        // redraw shows every row without delete buttons and
                                                        // the header reads "Edit".
                                                        isInEditMode = false;
                                                        JsonObject props = new JsonObject();
                                                        props.addProperty("action", "remove");
                                                        Logger.defaultInstance().logEvent("relationship");
                                                        changeOneItemStatus(contact, "none");
                                                    }
                                                }, new Action() {
                                                    @Override
                                                    public void execute() {

                                                    }
                                                });

                                            }
                                        }).show();

                            }
                        });
                    } else {
                        viewHolder.deleteBtnLayout.setVisibility(View.GONE);

                    }
                    break;
                // Incoming request: accept and deny buttons, each with its own spinner that stays
                // hidden until its button is tapped.
                case "pending":
                    viewHolder.friendsRequestLayout.setVisibility(View.VISIBLE);
                    viewHolder.respondToRequestStatus.setVisibility(View.VISIBLE);
                    viewHolder.friendRequestSentStatus.setVisibility(View.GONE);
                    viewHolder.friendsLayout.setVisibility(View.GONE);
                    viewHolder.nonFriendsLayout.setVisibility(View.GONE);

                    viewHolder.friendRequestAcceptLayout.setVisibility(View.VISIBLE); //Reject/Accept
                    viewHolder.friendRequestAcceptPb.setVisibility(View.GONE);
                    viewHolder.friendRequestAccept.setVisibility(View.VISIBLE);

                    viewHolder.friendRequestAccept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewHolder.friendRequestAcceptPb.setVisibility(View.VISIBLE);
                            viewHolder.friendRequestAccept.setVisibility(View.GONE);
                            final SVUser contact = userItem.user;
                            Api.getService().relationshipAction(userItem.user, "approve", new Action() {
                                @Override
                                public void execute() {
                                    JsonObject props = new JsonObject();
                                    props.addProperty("action", "approve");
                                    Logger.defaultInstance().logEvent("relationship");
                                    // An approved request becomes "active", so after the rebuild
                                    // the contact moves from the requests section to the friends
                                    // section.
                                    changeOneItemStatus(contact, "active");
                                }
                            }, new Action() {
                                @Override
                                public void execute() {

                                }
                            });
                        }
                    });

                    viewHolder.friendRequestDenyLayout.setVisibility(View.VISIBLE);
                    viewHolder.friendRequestDenyPb.setVisibility(View.GONE);
                    viewHolder.friendRequestDeny.setVisibility(View.VISIBLE);
                    viewHolder.friendRequestDeny.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewHolder.friendRequestDenyPb.setVisibility(View.VISIBLE);
                            viewHolder.friendRequestDeny.setVisibility(View.GONE);
                            final SVUser contact = userItem.user;
                            Api.getService().relationshipAction(userItem.user, "decline", new Action() {
                                @Override
                                public void execute() {
                                    JsonObject props = new JsonObject();
                                    props.addProperty("action", "decline");
                                    Logger.defaultInstance().logEvent("relationship");
                                    // A declined request becomes "none", which moves the contact
                                    // into the potential-friends section.
                                    changeOneItemStatus(contact, "none");
                                }
                            }, new Action() {
                                @Override
                                public void execute() {

                                }
                            });
                        }
                    });

                    break;
                // Outgoing request waiting for an answer. The add button shows the x icon and here
                // acts as cancel.
                case "waiting":
                    // In mini mode the row's main layout is hidden and the rest of the binding is
                    // skipped.
                    if (isInMiniMode) {
                        viewHolder.mainUserLayout.setVisibility(View.GONE);
                        break;
                    }

                    // The main layout is made visible again because a recycled row may have been
                    // hidden by mini mode.
                    viewHolder.mainUserLayout.setVisibility(View.VISIBLE);
                    viewHolder.nonFriendsLayout.setVisibility(View.VISIBLE);
                    viewHolder.friendsLayout.setVisibility(View.GONE);
                    viewHolder.friendsRequestLayout.setVisibility(View.GONE);
                    viewHolder.respondToRequestStatus.setVisibility(View.GONE);
                    viewHolder.friendIsBlockedStatus.setVisibility(View.GONE);
                    viewHolder.deleteBtnLayout.setVisibility(View.GONE);
                    viewHolder.addFriend.setImageResource(R.drawable.x);
                    viewHolder.friendRequestSentStatus.setVisibility(View.VISIBLE);

                    viewHolder.addFriendPb.setVisibility(View.INVISIBLE);
                    viewHolder.addFriend.setVisibility(View.VISIBLE);

                    viewHolder.addFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewHolder.addFriend.setVisibility(View.INVISIBLE);
                            viewHolder.addFriendPb.setVisibility(View.VISIBLE);
                            final SVUser contact = userItem.user;
                            // A cancelled request becomes "none", so the row stays in the
                            // potential-friends section but switches to the plus icon.
                            Api.getService().relationshipAction(userItem.user, "cancel", new Action() {
                                @Override
                                public void execute() {
                                    JsonObject props = new JsonObject();
                                    props.addProperty("action", "cancel");
                                    Logger.defaultInstance().logEvent("relationship");
                                    changeOneItemStatus(contact, "none");
                                }
                            }, new Action() {
                                @Override
                                public void execute() {

                                }
                            });

                        }
                    });
                    break;
                // Not related: a plus button sends a friend request.
                case "none":
                    if (isInMiniMode) {
                        viewHolder.mainUserLayout.setVisibility(View.GONE);
                        break;
                    }

                    viewHolder.nonFriendsLayout.setVisibility(View.VISIBLE);
                    viewHolder.friendsRequestLayout.setVisibility(View.GONE);
                    viewHolder.respondToRequestStatus.setVisibility(View.GONE);
                    viewHolder.deleteBtnLayout.setVisibility(View.GONE);
                    viewHolder.mainUserLayout.setVisibility(View.VISIBLE);

                    viewHolder.addFriend.setImageResource(R.drawable.plus);

                    viewHolder.friendsLayout.setVisibility(View.GONE);
                    viewHolder.friendRequestSentStatus.setVisibility(View.GONE);
                    viewHolder.friendIsBlockedStatus.setVisibility(View.GONE);

                    viewHolder.addFriendPb.setVisibility(View.INVISIBLE);
                    viewHolder.addFriend.setVisibility(View.VISIBLE);

                    viewHolder.addFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewHolder.addFriend.setVisibility(View.INVISIBLE);
                            viewHolder.addFriendPb.setVisibility(View.VISIBLE);
                            // This case has just set friendRequestSentStatus to GONE, so for a row
                            // bound here the request is sent.
                            if (viewHolder.friendRequestSentStatus.getVisibility() == View.GONE) {
                                final SVUser contact = userItem.user;
                                Api.getService().relationshipAction(userItem.user, "request", new Action() {
                                    @Override
                                    public void execute() {
                                        // A sent request also leaves edit mode before the status
                                        // changes to "waiting".
                                        isInEditMode = false;
                                        JsonObject props = new JsonObject();
                                        props.addProperty("action", "request");
                                        Logger.defaultInstance().logEvent("relationship");
                                        changeOneItemStatus(contact, "waiting");
                                    }
                                }, new Action() {
                                    @Override
                                    public void execute() {

                                    }
                                });

                            }
                        }
                    });
                    break;
                // Blocked friends reuse the friends layout. The status circle loses its background
                // and shows the text "hidden" instead.
                case "blocked":
                    viewHolder.friendsCircle.setBackgroundResource(0);
                    viewHolder.friendsCircle.setText("hidden");
                    DrawableCompat.setTint(viewHolder.blockBtn.getDrawable(), ContextCompat.getColor(context, R.color.left_menu_title_background));

                    viewHolder.friendsLayout.setVisibility(View.VISIBLE);
                    viewHolder.nonFriendsLayout.setVisibility(View.GONE);
                    viewHolder.friendIsBlockedStatus.setVisibility(View.VISIBLE);
                    viewHolder.friendRequestSentStatus.setVisibility(View.GONE);
                    viewHolder.deleteBtnLayout.setVisibility(View.GONE);

                    viewHolder.blockBtn.setVisibility(View.VISIBLE);
                    viewHolder.blockPb.setVisibility(View.INVISIBLE);

                    viewHolder.blockBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewHolder.blockBtn.setVisibility(View.INVISIBLE);
                            viewHolder.blockPb.setVisibility(View.VISIBLE);

                            final SVUser contact = userItem.user;
                            // Tapping the block icon on a blocked row unblocks the contact, and
                            // the first callback sets its status to "active".
                            Api.getService().relationshipAction(userItem.user, "unblock", new Action() {
                                @Override
                                public void execute() {
                                    JsonObject props = new JsonObject();
                                    props.addProperty("action", "unblock");
                                    Logger.defaultInstance().logEvent("relationship");
                                    changeOneItemStatus(contact, "active");
                                }
                            }, new Action() {
                                @Override
                                public void execute() {

                                }
                            });
                        }
                    });


                    // Blocked rows also show the delete control in edit mode. If edit mode is off,
                    // the delete layout was already hidden a few lines above.
                    if (isInEditMode) {
                        viewHolder.deleteBtnLayout.setVisibility(View.VISIBLE);
                        viewHolder.deleteBtnPb.setVisibility(View.INVISIBLE);
                        viewHolder.deleteBtn.setVisibility(View.VISIBLE);

                        viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final String nameStr;
                                // Unlike friends rows, a blocked phone contact is always shown by
                                // its phone number; a Facebook contact by its name; any other type
                                // ends with no dialog.
                                if (userItem.user.getType().equals("phone")) {
                                    nameStr = userItem.user.getPhone();
                                } else if (userItem.user.getType().equals("facebook")) {
                                    nameStr = userItem.user.getName();
                                } else {
                                    nameStr = null;
                                }

                                if (nameStr == null) {
                                    return;
                                }
                                new CustomDialog(context)
                                        .setTitle("Remove Friend")
                                        .setMessage("Are you sure you want to remove "+nameStr+" from your friends list?")
                                        .setRightButton("No", null)
                                        .setLeftButton("Yes", new CustomDialog.OnClickListener() {
                                            @Override
                                            public void onClick(View v, String text) {
                                                viewHolder.deleteBtnPb.setVisibility(View.VISIBLE);
                                                viewHolder.deleteBtn.setVisibility(View.INVISIBLE);

                                                final SVUser contact = userItem.user;
                                                Api.getService().relationshipAction(userItem.user, "remove", new Action() {
                                                    @Override
                                                    public void execute() {
                                                        isInEditMode = false;
                                                        JsonObject props = new JsonObject();
                                                        props.addProperty("action", "remove");
                                                        Logger.defaultInstance().logEvent("relationship");
                                                        changeOneItemStatus(contact, "none");
                                                    }
                                                }, new Action() {
                                                    @Override
                                                    public void execute() {

                                                    }
                                                });

                                            }
                                        }).show();

                            }
                        });
                    }
                    break;

            }

        } else {
            // Header rows use their own holder and layout; see the matching recycle note on the
            // user branch.
            final SeparatorViewHolder viewHolder;
            if (view == null) {
                viewHolder = new SeparatorViewHolder();
                view = mInflater.inflate(R.layout.item_contacts_list_seperator, null);
                viewHolder.title = (TextView) view.findViewById(R.id.textSeparator);
                viewHolder.editBtn = (Button) view.findViewById(R.id.edit_btn);
                viewHolder.minimizedText = (TextView) view.findViewById(R.id.minimize_text);

                view.setTag(viewHolder);
            } else {
                viewHolder = (SeparatorViewHolder) view.getTag();
            }

            final ListItem item = getItem(i);
            viewHolder.title.setText(item.title);
            // Only editable and minimize headers show the button. Plain headers keep it INVISIBLE,
            // which holds its space in the layout.
            viewHolder.editBtn.setVisibility(item.type == TYPE_LIST_ITEM_SEP_EDITABLE || item.type == TYPE_LIST_ITEM_SEP_MINI ? View.VISIBLE : View.INVISIBLE);

            if (item.type == TYPE_LIST_ITEM_SEP_EDITABLE) {
                viewHolder.editBtn.setVisibility(View.VISIBLE);
                // The label mirrors the shared flag: "Done" while in edit mode, "Edit" otherwise.
                if (isInEditMode) {
                    viewHolder.editBtn.setText("Done");
                } else {
                    viewHolder.editBtn.setText("Edit");
                }
                viewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button hides right away. notifyDataSetChanged rebinds this header,
                        // which makes it visible again with the new label, and rebinds every
                        // friends row so its delete control appears or disappears.
                        viewHolder.editBtn.setVisibility(View.INVISIBLE);
                        if (isInEditMode) {
                            isInEditMode = false;
                            notifyDataSetChanged();
                        } else {
                            isInEditMode = true;
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            // Minimize header. Its button is set INVISIBLE here, and the text and click handler
            // are set only for that hidden button.
            if (item.type == TYPE_LIST_ITEM_SEP_MINI) {
                viewHolder.editBtn.setVisibility(View.INVISIBLE);
                viewHolder.editBtn.setText("Minimize");
                viewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles mini mode and updates only this header's message and label. User
                        // rows read isInMiniMode the next time they are bound.
                        if (!isInMiniMode) {
                            isInMiniMode = true;
                            viewHolder.minimizedText.setVisibility(View.VISIBLE);
                            // With one potential friend the count is 2, the header included, so
                            // the message reads "You have 2 friends...".
                            viewHolder.minimizedText.setText("You have " + numOfPotentialFriends + " friends that you can add to your list.\nMaximize to view full list");
                            viewHolder.editBtn.setText("Maximize");
                        } else {
                            isInMiniMode = false;
                            viewHolder.editBtn.setText("Minimize");
                            viewHolder.minimizedText.setVisibility(View.GONE);
                        }
                    }
                });
            }

        }

        return view;
    }


    /**
     * Gives back whatever listener was last set, or null if none was.
     */
    public OnNetworkActivityListener getOnNetworkActivityListener() {
        return onNetworkActivityListener;
    }

    public void setOnNetworkActivityListener(OnNetworkActivityListener onNetworkActivityListener) {
        this.onNetworkActivityListener = onNetworkActivityListener;
    }

    /**
     * The action receives the user of a tapped row, but only for rows whose status is "active".
     */
    public void setOnItemClickAction(TAction<SVUser> a) {
        this.onItemClickAction = a;
    }


    /**
     * Applies a finished relationship action to the local list and redraws, then hands the list to
     * the listener. Example: approving pending user A sets A's status to "active", and the rebuild
     * moves A from the requests section to the friends section.
     */
    private void changeOneItemStatus(SVUser user, String newStatus) {
        // Relationship action finished successfully. We first of all update our local "friends" list.
        // Now it is time to update our screen because relationship had been changed.

        overrideDate = new Date();
        for (SVUser u : friendsList) {
            // Contacts are matched by identity. The loop stops at the first match whose status
            // differs and updates it; a match that already has the new status is left as it is and
            // the search goes on.
            if (u.getIdentity().equals(user.getIdentity())) {
                if (!u.getStatus().equals(newStatus)) {
                    u.setStatus(newStatus);
                    break;
                }
            }
        }
        // The sections must be rebuilt before notifying, because getCount and getView read
        // listItems and not friendsList.
        initItemsList();
        notifyDataSetChanged();
        // The timestamp is set again after the rebuild and redraw, so it is no earlier than the
        // moment the screen was updated.
        overrideDate = new Date();

        // The listener receives the adapter's own friendsList, with the new status already
        // applied.
        if (listener != null) {
            // We notify the listener that something had been changed and give it the new "friends" list
            listener.finishedRelationshipAction(friendsList);
        }
    }

    /**
     * Null until a relationship action completes, and null again after refreshAdapterList or
     * clearAdapter.
     */
    public Date getOverrideDate() {
        return overrideDate;
    }



    /**
     * Only one listener is kept; each call replaces the last one.
     */
    public void setListener(ContactsAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the contact list after each completed relationship action, as called from
     * changeOneItemStatus.
     */
    public interface ContactsAdapterListener {
        void finishedRelationshipAction(List<SVUser>data);
    }

    /**
     * Caches every child view of a user row, for every status, so that getView can switch the
     * visible controls without new lookups.
     */
    public static class UserViewHolder {
        public RelativeLayout mainUserLayout;
        public CircularImageView userPic;
        public TextView name;

        public TextView friendsCircle;
        public View friendsLayout;
        public View nonFriendsLayout;

        public TextView minimizedText;

        public TextView friendRequestSentStatus;
        public View friendsRequestLayout;
        public TextView respondToRequestStatus;
        public TextView friendIsBlockedStatus;
        public View friendRequestAcceptLayout;
        public ProgressBar friendRequestAcceptPb;
        public ImageView friendRequestAccept;
        public View friendRequestDenyLayout;
        public ProgressBar friendRequestDenyPb;
        public ImageView friendRequestDeny;
        public ImageView addFriend;
        public ProgressBar addFriendPb;
        public View deleteBtnLayout;
        public ProgressBar deleteBtnPb;
        public ImageButton deleteBtn;
        public ImageView blockBtn;
        public ProgressBar blockPb;

        // Keeps the user image URL in the ViewHolder so the image isn't reloaded every time the list scrolls.
        // If it is the same image - no reload required
        public String imageUrl;
        // URL of the user currently bound to this holder, or null if it shows no loaded picture.
        public String requestedImageUrl;

        public UserViewHolder() { }
    }

    public static class SeparatorViewHolder  {
        public TextView title;
        public Button editBtn;
        public TextView minimizedText;
    }


    /**
     * A row in the list: either a header with a title and a separator kind, or a contact with a
     * user. Only the user field decides which of the two it is.
     */
    public class ListItem {
        public SVUser user;
        public String title;
        public int type;

        /**
         * Contact rows leave title null and type 0; getView never reads either for them.
         */
        public ListItem(SVUser user) {
            this.user = user;
        }

        public ListItem(String title, int type) {
            this.title = title;
            this.type = type;
        }

        /**
         * True for headers, which are built with the title constructor and so have a null user.
         */
        public boolean isTitleOnly() {
            return user == null;
        }
    }

    // Notifies the start and stop of network activity through the given actions.
    public static class OnNetworkActivityListener {
        /**
         * Either action may be null; start and stop then do nothing.
         */
        private Action onStartAction;
        private Action onStopAction;

        /**
         * Runs the start action if one was given; stop does the same for the stop action.
         */
        public void start() {
            if (onStartAction != null) {
                onStartAction.execute();
            }
        }

        public void stop() {
            if (onStopAction != null) {
                onStopAction.execute();
            }
        }

        public OnNetworkActivityListener(Action onStartAction, Action onStopAction) {
            this.onStartAction = onStartAction;
            this.onStopAction = onStopAction;
        }
    }
}
