package com.alvavan.util;

/**
 * Marks the contact readers. Each offers the same static calls on its contacts provider; a contact
 * row is [0] id, [1] name, [2] e-mail, [3..6] mobile, home, work and other phone.
 */
public interface IPhoneContact {
}
