package com.android.hbs.beibouchat.utils;

import com.android.hbs.beibouchat.im.model.IMUser;

import java.util.Comparator;

public class PinyinComparatorContact implements Comparator<IMUser> {


	public int compare(IMUser o1, IMUser o2) {
		//根据header排序，@排在最前，#排在最后，其余按字符串比较
		String py1 = o1.getHeader();
		String py2 = o2.getHeader();
		// A null header compares as equal to anything, and equal headers as equal.
		if(py1 == null || py2 == null || py1.equals(py2)){
			return 0;
		}
		

		// "@" sorts first and "#" sorts last. Other headers are compared as strings.
		if (py1.equals("@") || py2.equals("#")) {
			return -1;
		} else if(py1.equals("#") || py2.equals("@")){
			return 1;
		}else {
			return py1.compareTo(py2);
		}
	}

}
