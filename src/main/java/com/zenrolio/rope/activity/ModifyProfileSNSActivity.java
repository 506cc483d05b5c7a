package com.zenrolio.rope.activity;

/**
 * 회원정보 수정 (SNS 회원): the same screen without the password part.
 */
public class ModifyProfileSNSActivity extends ModifyProfileActivity {

    @Override
    protected boolean canChangePassword() {
        return false;
    }
}
