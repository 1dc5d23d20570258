package com.evrerel.app;

public class ArticleDetailActivity extends BaseActivity {
}
