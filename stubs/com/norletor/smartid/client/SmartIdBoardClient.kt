// Stand-in for the ID service's board client: the board account is an AccountManager account of
// BOARD_ACCOUNT_TYPE, its access token that account's auth token.
package com.norletor.smartid.client

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class SmartIdBoardClient(context: Context) {
    private val accountManager = AccountManager.get(context)

    val accessToken: Single<String>
        get() = Single.fromCallable {
            accountManager.peekAuthToken(boardAccount(), TOKEN_TYPE)
                ?: throw IllegalStateException("Board account has no access token")
        }

    fun deleteAccount(): Completable = Completable.fromAction {
        if (!accountManager.removeAccountExplicitly(boardAccount())) {
            throw IllegalStateException("Board account was not removed")
        }
    }

    private fun boardAccount(): Account =
        accountManager.getAccountsByType(BOARD_ACCOUNT_TYPE).firstOrNull()
            ?: throw IllegalStateException("No board account signed in")

    companion object {
        const val BOARD_ACCOUNT_TYPE = "com.norletor.smartid.board"
        const val TOKEN_TYPE = "access"
    }
}
