/*
 * Empty abstract Fragment type that the appointment list fragments extend.
 */
package app.appointment;

import androidx.fragment.app.Fragment;

public abstract class BaseApptFragment extends Fragment
{}
