/*
 * Builds a fixed list of three NewsEntity items with the same tag and title, each timed 100000 ms
 * (100 s) before the moment it is built. Only the third item has a non-empty URL.
 */
package com.elvarix.act.frag;

import com.elvarix.model.NewsEntity;

import java.util.ArrayList;
import java.util.List;

public class TestNews {
	public static List<NewsEntity> get() {
		List<NewsEntity> list = new ArrayList<NewsEntity>();
		NewsEntity n = new NewsEntity();
		n.setTags("慢性病");
		n.setTime(System.currentTimeMillis() - 100000);
		n.setTitle("我是标题12");
		n.setUrl("");
		list.add(n);

		NewsEntity n1 = new NewsEntity();
		n1.setTags("慢性病");
		n1.setTime(System.currentTimeMillis() - 100000);
		n1.setTitle("我是标题12");
		n1.setUrl("");
		list.add(n1);

		NewsEntity n2 = new NewsEntity();
		n2.setTags("慢性病");
		n2.setTime(System.currentTimeMillis() - 100000);
		n2.setTitle("我是标题12");
		n2.setUrl("http://wap.163.com/wml/page/digi/12/0901/06/8AA03E2J001628BV.wml");
		list.add(n2);
		return list;
	}
}
