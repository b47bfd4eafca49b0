package hu.dalvotra.android.lire.ui.fragment;

import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;
import hu.dalvotra.android.lire.ui.fragment.base.BaseAdapterFragment;

/**
 * Adapter fragment which lists {@link BasicUserDataResponse} items.
 */
public class UserDataResponseAdapterFragment extends BaseAdapterFragment<BasicUserDataResponse> {

}
