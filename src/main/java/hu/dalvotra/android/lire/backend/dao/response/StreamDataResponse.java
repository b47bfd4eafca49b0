/*
 * Holds one stream's data as public Key-annotated fields on top of BroadcastElementResponse, and
 * answers the superclass's type queries as a stream and never as any kind of event. Equality and
 * hashing first defer to the superclass, then walk every field except echoesWeb in one fixed
 * order, so instances that differ only in echoesWeb are equal and hash alike. Three shared
 * comparators sort by start time, distance and echo count. The comparators and the state
 * predicates dereference or unbox their fields directly, so those fields must be set before
 * sorting or asking for the state.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.Comparator;
import java.util.List;

public class StreamDataResponse extends BroadcastElementResponse {

    /**
     * Only matters for Java serialization, where changing it stops previously serialized instances
     * from being read back.
     */
    private static final long serialVersionUID = 8253062053067185820L;

    /**
     * Exact, case-sensitive values of currentState tested by isStateLive and isStateRecorded; any
     * other string makes both predicates return false.
     */
    private static final String STATE_LIVE = "live";
    private static final String STATE_RECORDED = "recorded";

    @Key
    public Integer comments;
    /**
     * Receiver of equals in both state predicates, so it must be non-null before either is called.
     */
    @Key
    public String currentState;
    /**
     * Sort key of CLOSEST_COMPARATOR, which unboxes it, so a null here throws NullPointerException
     * during sorting.
     */
    @Key
    public Double distance;
    @Key
    public Boolean echoed;
    /**
     * Sort key of ECHOES_COMPARATOR, which calls compareTo on it, so it must be non-null on every
     * element being sorted.
     */
    @Key
    public Integer echoes;
    /**
     * Also left out of equals, which keeps equals and hashCode consistent: two instances that
     * differ only here compare equal.
     */
    @Key
    public Integer echoesWeb;
    @Key
    public Integer eventId;
    @Key
    public Boolean hideExactLocation;
    @Key
    public String hlsurl;
    @Key
    public Long lifetimeEndsAt;
    @Key
    public Boolean restricted;
    @Key
    public String rtmpurl;
    @Key
    public String rtspurl;
    /**
     * Sort key of LATEST_COMPARATOR; a null start time on either side throws when sorting with it.
     */
    @Key
    public Long startedAt;
    @Key
    public Long stoppedAt;
    /**
     * Compared with List.equals and hashed with List.hashCode, so element order matters for both.
     */
    @Key
    public List<TagResponse> tags;
    /**
     * Its part in equality and hashing is decided by BasicUserDataResponse's own equals and
     * hashCode.
     */
    @Key
    public BasicUserDataResponse user;
    @Key
    public Integer views;
    @Key
    public String vodhlsurl;
    @Key
    public String vodrtmpurl;
    @Key
    public String vodrtspurl;

    /**
     * Folds each field into the superclass hash with multiplier 31, a null field adding 0, in the
     * same order equals checks them. Example: if super.hashCode() is 1, comments is 2 and every
     * later field is null, the first step gives 1*31+2 = 33, and each of the 19 remaining steps
     * multiplies by 31 and adds 0; int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();

        final int prime = 31;

        // echoesWeb is not part of the hash
        result = result * prime + (comments == null ? 0 : comments.hashCode());
        result = result * prime + (currentState == null ? 0 : currentState.hashCode());
        // Double.hashCode follows Double.equals, so two NaN distances hash alike while 0.0 and
        // -0.0 hash differently, matching the equals check below.
        result = result * prime + (distance == null ? 0 : distance.hashCode());
        result = result * prime + (echoed == null ? 0 : echoed.hashCode());
        result = result * prime + (echoes == null ? 0 : echoes.hashCode());
        result = result * prime + (eventId == null ? 0 : eventId.hashCode());
        result = result * prime + (hideExactLocation == null ? 0 : hideExactLocation.hashCode());
        result = result * prime + (hlsurl == null ? 0 : hlsurl.hashCode());
        result = result * prime + (lifetimeEndsAt == null ? 0 : lifetimeEndsAt.hashCode());
        result = result * prime + (restricted == null ? 0 : restricted.hashCode());
        result = result * prime + (rtmpurl == null ? 0 : rtmpurl.hashCode());
        result = result * prime + (rtspurl == null ? 0 : rtspurl.hashCode());
        result = result * prime + (startedAt == null ? 0 : startedAt.hashCode());
        result = result * prime + (stoppedAt == null ? 0 : stoppedAt.hashCode());
        result = result * prime + (tags == null ? 0 : tags.hashCode());
        result = result * prime + (user == null ? 0 : user.hashCode());
        result = result * prime + (views == null ? 0 : views.hashCode());
        result = result * prime + (vodhlsurl == null ? 0 : vodhlsurl.hashCode());
        result = result * prime + (vodrtmpurl == null ? 0 : vodrtmpurl.hashCode());
        result = result * prime + (vodrtspurl == null ? 0 : vodrtspurl.hashCode());

        return result;
    }

    /**
     * Returns true for the same reference; otherwise the superclass must agree, the argument must
     * be a StreamDataResponse, and each field must match in turn, stopping at the first mismatch
     * because every later check sits inside the previous result test.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean result = this == obj;

        if (!result) {
            // Runs before the type check, so the superclass receives obj unfiltered, whatever its
            // type and even when it is null.
            result = super.equals(obj);

            if (result) {
                // Rejects null and any non-stream argument the superclass accepted; instanceof
                // lets subclasses of this class through.
                result = obj instanceof StreamDataResponse;

                if (result) {
                    final StreamDataResponse other = (StreamDataResponse) obj;

                    // Each block below treats two nulls as equal and a null against a value as
                    // unequal, and uses the field's own equals when this side is non-null.
                    if (this.comments == null) {
                        result = other.comments == null;
                    } else {
                        result = this.comments.equals(other.comments);
                    }

                    if (result) {
                        if (this.currentState == null) {
                            result = other.currentState == null;
                        } else {
                            result = this.currentState.equals(other.currentState);
                        }

                        if (result) {
                            if (this.distance == null) {
                                result = other.distance == null;
                            } else {
                                // Double.equals compares bit patterns, so two NaN distances are
                                // equal while 0.0 and -0.0 are not.
                                result = this.distance.equals(other.distance);
                            }

                            if (result) {
                                if (this.echoed == null) {
                                    result = other.echoed == null;
                                } else {
                                    result = this.echoed.equals(other.echoed);
                                }

                                if (result) {
                                    if (this.echoes == null) {
                                        result = other.echoes == null;
                                    } else {
                                        result = this.echoes.equals(other.echoes);
                                    }

                                    if (result) {
                                        if (this.eventId == null) {
                                            result = other.eventId == null;
                                        } else {
                                            result = this.eventId.equals(other.eventId);
                                        }

                                        if (result) {
                                            if (this.hideExactLocation == null) {
                                                result = other.hideExactLocation == null;
                                            } else {
                                                result = this.hideExactLocation.equals(other.hideExactLocation);
                                            }

                                            if (result) {
                                                if (this.hlsurl == null) {
                                                    result = other.hlsurl == null;
                                                } else {
                                                    result = this.hlsurl.equals(other.hlsurl);
                                                }

                                                if (result) {
                                                    if (this.lifetimeEndsAt == null) {
                                                        result = other.lifetimeEndsAt == null;
                                                    } else {
                                                        result = this.lifetimeEndsAt.equals(other.lifetimeEndsAt);
                                                    }

                                                    if (result) {
                                                        if (this.restricted == null) {
                                                            result = other.restricted == null;
                                                        } else {
                                                            result = this.restricted.equals(other.restricted);
                                                        }

                                                        if (result) {
                                                            if (this.rtmpurl == null) {
                                                                result = other.rtmpurl == null;
                                                            } else {
                                                                result = this.rtmpurl.equals(other.rtmpurl);
                                                            }

                                                            if (result) {
                                                                if (this.rtspurl == null) {
                                                                    result = other.rtspurl == null;
                                                                } else {
                                                                    result = this.rtspurl.equals(other.rtspurl);
                                                                }

                                                                if (result) {
                                                                    if (this.startedAt == null) {
                                                                        result = other.startedAt == null;
                                                                    } else {
                                                                        result = this.startedAt.equals(other.startedAt);
                                                                    }

                                                                    if (result) {
                                                                        if (this.stoppedAt == null) {
                                                                            result = other.stoppedAt == null;
                                                                        } else {
                                                                            result = this.stoppedAt.equals(other.stoppedAt);
                                                                        }

                                                                        if (result) {
                                                                            if (this.tags == null) {
                                                                                result = other.tags == null;
                                                                            } else {
                                                                                // List equality is element by element in order, so
                                                                                // the same tags in a different order make the
                                                                                // streams unequal.
                                                                                result = this.tags.equals(other.tags);
                                                                            }

                                                                            if (result) {
                                                                                if (this.user == null) {
                                                                                    result = other.user == null;
                                                                                } else {
                                                                                    result = this.user.equals(other.user);
                                                                                }

                                                                                if (result) {
                                                                                    if (this.views == null) {
                                                                                        result = other.views == null;
                                                                                    } else {
                                                                                        result = this.views.equals(other.views);
                                                                                    }

                                                                                    if (result) {
                                                                                        if (this.vodhlsurl == null) {
                                                                                            result = other.vodhlsurl == null;
                                                                                        } else {
                                                                                            result = this.vodhlsurl.equals(other.vodhlsurl);
                                                                                        }

                                                                                        if (result) {
                                                                                            if (this.vodrtmpurl == null) {
                                                                                                result = other.vodrtmpurl == null;
                                                                                            } else {
                                                                                                result = this.vodrtmpurl.equals(other.vodrtmpurl);
                                                                                            }

                                                                                            if (result) {
                                                                                                if (this.vodrtspurl == null) {
                                                                                                    result = other.vodrtspurl == null;
                                                                                                } else {
                                                                                                    result = this.vodrtspurl.equals(other.vodrtspurl);
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Once a step has failed, no later step runs to reset it, so a single mismatch yields
        // false.
        return result;
    }

    /**
     * Fixed answers to the superclass's type queries: this type is a stream and none of the event
     * kinds.
     */
    @Override
    public boolean isStream() {
        return true;
    }

    @Override
    public boolean isEvent() {
        return false;
    }

    @Override
    public boolean isScheduledEvent() {
        return false;
    }

    @Override
    public boolean isGeneralEvent() {
        return false;
    }

    /**
     * Maps a missing hideExactLocation to false instead of unboxing null, which would throw.
     */
    @Override
    public boolean isLocationObfuscated() {
        return this.hideExactLocation == null ? false : this.hideExactLocation;
    }

    /**
     * Case-sensitive match on currentState; a null currentState throws NullPointerException
     * because the field is the receiver of equals.
     */
    public boolean isStateLive() {
        return this.currentState.equals(STATE_LIVE);
    }

    /**
     * Same contract as isStateLive; a state that is neither constant makes both predicates false.
     */
    public boolean isStateRecorded() {
        return this.currentState.equals(STATE_RECORDED);
    }

    /**
     * Orders newest first: negating Long.compareTo turns ascending startedAt into descending.
     * Example: startedAt 200 against 100 gives a positive compareTo, negated to negative, so the
     * 200 stream sorts ahead.
     */
    public static final Comparator<StreamDataResponse> LATEST_COMPARATOR = new Comparator<StreamDataResponse>() {
    
        @Override
        public int compare(final StreamDataResponse lhs, final StreamDataResponse rhs) {
            // A null startedAt on either side throws NullPointerException, on the left from the
            // method call and on the right from unboxing inside compareTo.
            return -lhs.startedAt.compareTo(rhs.startedAt);
        }
    };

    /**
     * Orders nearest first by ascending distance; for example 1.5 against 3.0 gives a negative
     * result, so 1.5 sorts ahead. Double.compare places NaN after every other value and -0.0
     * before 0.0.
     */
    public static final Comparator<StreamDataResponse> CLOSEST_COMPARATOR = new Comparator<StreamDataResponse>() {

        @Override
        public int compare(final StreamDataResponse lhs, final StreamDataResponse rhs) {
            // Both distances are unboxed here, so a null on either side throws
            // NullPointerException.
            return Double.compare(lhs.distance, rhs.distance);
        }
    };

    /**
     * Orders by echo count, highest first, by negating Integer.compareTo: 10 against 4 gives a
     * positive result, negated to negative, so 10 sorts ahead. A null echoes on either side throws
     * NullPointerException.
     */
    public static final Comparator<StreamDataResponse> ECHOES_COMPARATOR = new Comparator<StreamDataResponse>() {

        @Override
        public int compare(final StreamDataResponse lhs, final StreamDataResponse rhs) {
            return -lhs.echoes.compareTo(rhs.echoes);
        }
    };
}
