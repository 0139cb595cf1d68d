/*
 * Holds the server name as an observable field for data binding.
 */
package com.selrenix.valocloud.clean_arch_try;

import android.databinding.ObservableField;

public class LoginFragmentViewModel {
    public final ObservableField<String> serverName = new ObservableField<>();
}
