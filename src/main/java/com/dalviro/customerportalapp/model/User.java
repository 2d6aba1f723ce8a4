package com.dalviro.customerportalapp.model;

import com.dalviro.customerportalapp.model.customerportal.AccountDetail;

/** The logged-in user. Before login it holds an empty account name and account. */
public class User {
    private static User instance = new User();
    private String accountName = "";
    private AccountDetail currentAccount = new AccountDetail();

    public static User getInstance() {
        return instance;
    }

    public static void setInstance(User user) {
        instance = user;
    }

    public String getAccountName() {
        return accountName;
    }

    public AccountDetail getCurrentAccount() {
        return currentAccount;
    }
}
