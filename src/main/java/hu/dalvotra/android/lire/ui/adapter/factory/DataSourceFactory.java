/*
 * Builds a DataSource for a descriptor; its getUpdate asks a backend utility for one list and
 * hands the elements to the caller's DataSourceCallback. The descriptor's type selects one of
 * eighteen anonymous DataSource classes. Each getUpdate call creates a new RestCallFinishListener
 * and starts one utility call with it. When onFinish receives the result, the listener casts it to
 * the expected response type and forwards its element list to onUpdate. The fragment supplies the
 * activity for the exception dialogs and the current location for recommended streams, and this
 * code keeps no results between calls.
 */
package hu.dalvotra.android.lire.ui.adapter.factory;

import android.location.Location;

import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.TagUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.LocationRequest;
import hu.dalvotra.android.lire.backend.dao.request.StreamsWithTagsRequest;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.EventDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.EventDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.FriendDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.FriendDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.TagListResponse;
import hu.dalvotra.android.lire.backend.dao.response.TagResponse;
import hu.dalvotra.android.lire.backend.dao.wrapped.StreamDataWithCountryCode;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.adapter.DataSource;
import hu.dalvotra.android.lire.ui.adapter.DataSourceCallback;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields and only a static method, so sources can be created without an instance and share
 * no state with each other.
 */
public class DataSourceFactory {


    /**
     * Only builds the source; no request runs until getUpdate is called on it. The raw source is
     * returned as DataSource<T> unchecked, so the caller must pick a T that matches the case's
     * element type, for example BasicUserDataResponse for NETWORKS_MY_FOLLOWS or
     * StreamDataWithCountryCode for BROWSE_MOST_RECENT_STREAMS. A mismatch still compiles and only
     * fails with ClassCastException where an element is used as T. Every source keeps references
     * to descriptor and fragment for as long as the source itself is kept.
     */
    @SuppressWarnings("unchecked")
	public static<T> DataSource<T> createDataSource(final DataSourceDescriptor descriptor, final LireFragment fragment)
    {
        // A raw type lets each case assign a DataSource with a different element type to this one
        // variable before the single unchecked return.
        DataSource source;
        // Switching on a null type throws NullPointerException here, before any source is built.
        switch(descriptor.getType())
        {
            // The NETWORKS cases down to NETWORKS_MY_PRIVATES share one shape: cast the result to
            // a list response, forward its elements, and show an exception dialog on failure. They
            // differ only in the utility call and, for the two USER cases, in the user id
            // argument.
            case NETWORKS_MY_FOLLOWS:
                source =  new DataSource<BasicUserDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<BasicUserDataResponse> callback) {
                        // A new listener is made on each getUpdate and is bound to that call's
                        // callback, so two overlapping refreshes each report to their own
                        // callback.
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                // The cast relies on FollowingUtil passing a
                                // BasicUserDataListResponse to onFinish; any other result type
                                // throws ClassCastException inside the listener.
                                BasicUserDataListResponse response = (BasicUserDataListResponse) result;
                                // The response's own list is forwarded without being copied here,
                                // in the order received; an empty list reaches onUpdate as an
                                // empty list.
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                                // fragment.getActivity() is read when the failure arrives, not
                                // when the source is built. The callback is not called on this
                                // path, so a failed refresh produces no onUpdate.
                                LireDialogFactory.showExceptionDialog(fragment.getActivity(), e, null);
                            }
                        };
                        // getUpdate returns nothing itself; the list reaches the caller only
                        // through innerCallback.
                        FollowingUtil.getFollowedList(innerCallback);

                    }
                };
                break;
            // Same shape as NETWORKS_MY_FOLLOWS, but it calls FollowingUtil.getFollowerList.
            case NETWORKS_MY_FOLLOWERS:
                source =  new DataSource<BasicUserDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<BasicUserDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                BasicUserDataListResponse response = (BasicUserDataListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                                LireDialogFactory.showExceptionDialog(fragment.getActivity(), e, null);
                            }
                        };
                        FollowingUtil.getFollowerList(innerCallback);

                    }
                };
                break;
            // This is the only network case whose element type is FriendDataResponse. It casts to
            // FriendDataListResponse, so the caller's T must be FriendDataResponse.
            case NETWORKS_MY_FACEBOOK_FRIENDS:
                source =  new DataSource<FriendDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<FriendDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                FriendDataListResponse response = (FriendDataListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                                LireDialogFactory.showExceptionDialog(fragment.getActivity(), e, null);
                            }
                        };
                        UserUtil.getFriends(innerCallback);

                    }
                };
                break;
            // Calls UserUtil.getEchoedFrom and needs no descriptor field.
            case NETWORKS_MY_ECHOES_FROM:
                source =  new DataSource<BasicUserDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<BasicUserDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                BasicUserDataListResponse response = (BasicUserDataListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                                LireDialogFactory.showExceptionDialog(fragment.getActivity(), e, null);
                            }
                        };
                        UserUtil.getEchoedFrom(innerCallback);

                    }
                };
                break;
            // The NETWORKS_MY_ECHOES_FOR type maps to UserUtil.getEchoedTo. Apart from that call
            // it matches NETWORKS_MY_ECHOES_FROM.
            case NETWORKS_MY_ECHOES_FOR:
                source =  new DataSource<BasicUserDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<BasicUserDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                BasicUserDataListResponse response = (BasicUserDataListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                                LireDialogFactory.showExceptionDialog(fragment.getActivity(), e, null);
                            }
                        };
                        UserUtil.getEchoedTo(innerCallback);

                    }
                };
                break;
            // descriptor.getUserId() is read each time getUpdate runs, not when the source is
            // created, so the descriptor must carry a user id for this type.
            // NETWORKS_USER_FOLLOWERS and NETWORKS_USER_FOLLOWS are the only network cases that
            // read it.
            case NETWORKS_USER_FOLLOWERS:
                source =  new DataSource<BasicUserDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<BasicUserDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                BasicUserDataListResponse response = (BasicUserDataListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                                LireDialogFactory.showExceptionDialog(fragment.getActivity(), e, null);
                            }
                        };
                        FollowingUtil.getUserFollowerList(descriptor.getUserId(), innerCallback);

                    }
                };
                break;
            // Mirrors NETWORKS_USER_FOLLOWERS, but passes the same user id to
            // FollowingUtil.getUserFollowedList.
            case NETWORKS_USER_FOLLOWS:
                source =  new DataSource<BasicUserDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<BasicUserDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                BasicUserDataListResponse response = (BasicUserDataListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                                LireDialogFactory.showExceptionDialog(fragment.getActivity(), e, null);
                            }
                        };
                        FollowingUtil.getUserFollowedList(descriptor.getUserId(), innerCallback);

                    }
                };
                break;
            // Calls UserUtil.getMyPrivateCircle; no descriptor field is read.
            case NETWORKS_MY_PRIVATES:
                source =  new DataSource<BasicUserDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<BasicUserDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                BasicUserDataListResponse response = (BasicUserDataListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                                LireDialogFactory.showExceptionDialog(fragment.getActivity(), e, null);
                            }
                        };
                        UserUtil.getMyPrivateCircle(innerCallback);

                    }
                };
                break;
            // This case, BROWSE_TOP_ECHOED_STREAMS and BROWSE_TOP_VIEWED_STREAMS wrap each
            // StreamDataResponse in a StreamDataWithCountryCode, so their T must be the wrapper
            // type, not StreamDataResponse.
            case BROWSE_MOST_RECENT_STREAMS:
                source =  new DataSource<StreamDataWithCountryCode>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<StreamDataWithCountryCode> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                StreamDataListResponse response = (StreamDataListResponse) result;
                                // A new list holds the wrappers in backend order. For streams s1,
                                // s2 and s3 the callback receives three wrappers in that order; an
                                // empty response gives an empty list.
                                List<StreamDataWithCountryCode> toReturn = new ArrayList<StreamDataWithCountryCode>();
                                for(StreamDataResponse item : response.elements)
                                {
                                    toReturn.add(new StreamDataWithCountryCode(item));
                                }
                                callback.onUpdate(toReturn);
                            }
                            @Override
                            public void onException(Exception e) {
                            }
                        };
                        BroadcastUtil.getMostRecentStreams(innerCallback);
                    }
                };
                break;
            // The request here depends on the activity's current location, not on any descriptor
            // field.
            case BROWSE_RECOMMENDED_STREAMS:
                source =  new DataSource<StreamDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<StreamDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                StreamDataListResponse response = (StreamDataListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                            }
                        };
                        // The location is read on each getUpdate, so every refresh uses the latest
                        // fix the activity holds at that moment.
                        Location gpsData = fragment.getLireActivity().getLocation();
                        // With no location, no request is sent and innerCallback is never used, so
                        // this refresh produces no onUpdate.
                        if(gpsData != null)
                        {
                            // Only latitude and longitude are copied into the request; other
                            // Location fields such as accuracy or time are not sent.
                            LocationRequest request = new LocationRequest();
                            request.latitude = gpsData.getLatitude();
                            request.longitude = gpsData.getLongitude();
                            BroadcastUtil.getRecommendedStreams(request, innerCallback);
                        }
                    }
                };
                break;
            // Forwards the elements unwrapped, so T is StreamDataResponse here, unlike the three
            // wrapped browse cases.
            case BROWSE_FOLLOWED_USERS_STREAMS:
                source =  new DataSource<StreamDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<StreamDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                StreamDataListResponse response = (StreamDataListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                            }
                        };
                        BroadcastUtil.getFollowedUsersStreams(innerCallback);
                    }
                };
                break;
            // Same wrapping into StreamDataWithCountryCode as BROWSE_MOST_RECENT_STREAMS, but it
            // calls BroadcastUtil.getTopEchoedStreams.
            case BROWSE_TOP_ECHOED_STREAMS:
                source =  new DataSource<StreamDataWithCountryCode>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<StreamDataWithCountryCode> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                StreamDataListResponse response = (StreamDataListResponse) result;
                                List<StreamDataWithCountryCode> toReturn = new ArrayList<StreamDataWithCountryCode>();
                                for(StreamDataResponse item : response.elements)
                                {
                                    toReturn.add(new StreamDataWithCountryCode(item));
                                }
                                callback.onUpdate(toReturn);
                            }
                            @Override
                            public void onException(Exception e) {
                            }
                        };
                        BroadcastUtil.getTopEchoedStreams(innerCallback);
                    }
                };
                break;
            // Same wrapping again, with BroadcastUtil.getTopViewedStreams as the request.
            case BROWSE_TOP_VIEWED_STREAMS:
                source =  new DataSource<StreamDataWithCountryCode>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<StreamDataWithCountryCode> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                StreamDataListResponse response = (StreamDataListResponse) result;
                                List<StreamDataWithCountryCode> toReturn = new ArrayList<StreamDataWithCountryCode>();
                                for(StreamDataResponse item : response.elements)
                                {
                                    toReturn.add(new StreamDataWithCountryCode(item));
                                }
                                callback.onUpdate(toReturn);
                            }
                            @Override
                            public void onException(Exception e) {
                            }
                        };
                        BroadcastUtil.getTopViewedStreams(innerCallback);
                    }
                };
                break;
            // Lists events, so T is EventDataResponse. Each element is a whole event, not a
            // stream.
            case BROWSE_EVENTS:
                source =  new DataSource<EventDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<EventDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                EventDataListResponse response = (EventDataListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                            }
                        };
                        BroadcastUtil.getEvents(innerCallback);
                    }
                };
                break;
            // BROWSE_TAGS and BROADCASTER_TAGS both call TagUtil.getTagList and deliver the same
            // TagResponse list; only the type value differs.
            case BROWSE_TAGS:
                source =  new DataSource<TagResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<TagResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                TagListResponse response = (TagListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                            }
                        };
                        TagUtil.getTagList(innerCallback);
                    }
                };
                break;

            // Fetches a single event by descriptor.getEventId() and forwards that event's
            // streamList. T is therefore StreamDataResponse even though the backend result is one
            // EventDataResponse.
            case BROWSE_EVENT_PAGE:
                source =  new DataSource<StreamDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<StreamDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                // The result is a single event, not a list response, so this cast
                                // differs from the other cases.
                                EventDataResponse response = (EventDataResponse) result;
                                callback.onUpdate(response.streamList);
                            }
                            @Override
                            public void onException(Exception e) {
                            }
                        };
                        BroadcastUtil.getEvent(descriptor.getEventId(), innerCallback);
                    }
                };
                break;
            // The request accepts a list of tags, but this case always sends exactly one: the
            // descriptor's tag id, read on each getUpdate.
            case BROWSE_TAG_PAGE:
                source =  new DataSource<StreamDataResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<StreamDataResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                StreamDataListResponse response = (StreamDataListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                            }
                        };
                        StreamsWithTagsRequest request = new StreamsWithTagsRequest();
                        // A capacity of 1 matches the single tag that is added next.
                        request.tags = new ArrayList<Integer>(1);
                        request.tags.add(descriptor.getTagId());
                        BroadcastUtil.getStreamsWithTags(request, innerCallback);
                    }
                };
                break;
            // Builds the same request and delivers the same result as BROWSE_TAGS.
            case BROADCASTER_TAGS:
                source =  new DataSource<TagResponse>(){
                    @Override
                    public void getUpdate(final DataSourceCallback<TagResponse> callback) {
                        RestCallFinishListener innerCallback = new RestCallFinishListener() {
                            @Override
                            public void onFinish(Object result) {
                                TagListResponse response = (TagListResponse) result;
                                callback.onUpdate(response.elements);
                            }
                            @Override
                            public void onException(Exception e) {
                            }
                        };
                        TagUtil.getTagList(innerCallback);
                    }
                };
                break;

            // Every DataType name has a case above. A type value added without a matching case
            // reaches this branch and fails when the source is created, not when it is refreshed.
            default:
                throw new RuntimeException("You forgot something...");
        }
        // Every path that does not throw assigns source, which is why the default branch must
        // throw rather than fall through to this return.
        return source;
    }
}
