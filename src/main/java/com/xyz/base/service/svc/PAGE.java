/*
 * Generic page of results: record and page counts, the current page position and the items on that
 * page.
 */
package com.xyz.base.service.svc;

import com.xyz.base.utils.support.Bean;

import java.util.List;

public class PAGE<T> implements Bean
{
    public int	    recCount;		    // 记录总数
    public int	    pageNo;			    // 当前页
    public int	    pageSize;		    // 每页记录数
    public int	    pageCount;		    // 总页数

    public List<T>  pageContent;
}
