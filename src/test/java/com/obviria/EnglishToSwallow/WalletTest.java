/*
 * Opens the wallet dialog from the book screen with a set balance and credit, then walks through
 * its buttons. The balance is shown with thousands grouping, 12345 as 12,345, and credit as
 * stored. The shop button swaps the wallet panel for the money-box panel and back swaps them
 * again. The debt button shows a toast and closes the dialog.
 */
package com.obviria.EnglishToSwallow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.Activity.BookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallet dialog, opened from BookActivity's wallet. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Test
    public void walletShowsBalanceAndCreditOpensTheShopAndAsksForDebt() {
        G.setPrefString("MONEY", "12345");
        G.setPrefString("CREDIT", "67");
        BookActivity book = Robolectric.buildActivity(BookActivity.class).setup().get();
        book.findViewById(R.id.Book_llWallet).performClick();
        Dialog wallet = ShadowDialog.getLatestDialog();
        assertTrue(wallet.isShowing());
        assertEquals("12,345", ((TextView) wallet.findViewById(R.id.DialogWallet_tvMoney)).getText().toString());
        assertEquals("67", ((TextView) wallet.findViewById(R.id.DialogWallet_tvCredit)).getText().toString());

        View walletBox = wallet.findViewById(R.id.DialogWallet_llWallet);
        View shop = wallet.findViewById(R.id.DialogWallet_llMoneyBox);
        // Both panels live in the same dialog, so each switch is checked on the visibility of both
        // views.
        wallet.findViewById(R.id.DialogWallet_btnShop).performClick();
        assertEquals(View.GONE, walletBox.getVisibility());
        assertEquals(View.VISIBLE, shop.getVisibility());
        wallet.findViewById(R.id.DialogWallet_ibtnBack).performClick();
        assertEquals(View.VISIBLE, walletBox.getVisibility());
        assertEquals(View.GONE, shop.getVisibility());

        wallet.findViewById(R.id.DialogWallet_btnDebt).performClick();
        assertEquals("GIVE ME DEBIT", ShadowToast.getTextOfLatestToast());
        assertFalse(wallet.isShowing());
    }
}
